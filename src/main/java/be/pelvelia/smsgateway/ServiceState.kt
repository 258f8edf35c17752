package be.pelvelia.smsgateway

/**
 * This is compared with getServiceState to skip a STOP on a stopped service.
 */
enum class ServiceState {
    STARTED,
    STOPPED
}
