/*
 * Common contract: each control message exposes its complete wire bytes.
 */
package fi.sylevik.netlab.dtn.scampi.core.control;

interface ControlMessage {

    byte[] getBytes();
}
