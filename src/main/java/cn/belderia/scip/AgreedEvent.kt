/*
 * Empty event class that ScipApplication subscribes to on the default EventBus.
 */
package cn.belderia.scip

class AgreedEvent {
}
