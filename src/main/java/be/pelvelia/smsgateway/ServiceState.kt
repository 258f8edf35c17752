package be.pelvelia.smsgateway

import android.content.Context

/**
 * This is compared with getServiceState to skip a STOP on a stopped service.
 */
enum class ServiceState {
    STARTED,
    STOPPED
}

private const val PREFERENCES = "be.pelvelia.SmsGateway"
private const val SERVICE_STATE = "ServiceState"

/**
 * The state is kept in the app's preferences, so it outlives the service and the activity.
 */
fun setServiceState(context: Context, state: ServiceState) {
    val editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
    editor.putString(SERVICE_STATE, state.name)
    editor.commit()
}

fun getServiceState(context: Context): ServiceState {
    val prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    return ServiceState.valueOf(prefs.getString(SERVICE_STATE, ServiceState.STOPPED.name)!!)
}
