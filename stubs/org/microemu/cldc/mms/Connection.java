package org.microemu.cldc.mms;

/**
 * Stand-in for the phone's MMS radio: Connector.open("mms://NUMBER") gets the same outbox
 * connection as SMS.
 */
public class Connection extends org.microemu.cldc.sms.Connection {
}
