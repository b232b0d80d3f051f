/*
 * Stand-in for the TUTK P2P SDK (com.tutk.IOTC): a channel's status, as RDTAPIs.RDT_Status_Check
 * fills it.
 */
package com.tutk.IOTC;

/**
 * Only this field exists here, while the SDK's status carries more, such as the send-queue size.
 */
public class St_RDT_Status {
    /* bytes received and not read yet */
    public int BufSizeInRecvQueue;
}
