/*
 * Commands MainActivity sends to SmsService as the intent's action name.
 */
package be.pelvelia.smsgateway

enum class Actions {
    START,
    STOP
}
