/*
 * Pairs a UDP datagram packet with an integer connection interface number; both can be set after
 * construction.
 */
package com.welrozo.ppdrconference.model;

import java.net.DatagramPacket;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@AllArgsConstructor
@Getter
@Setter
public class DataToSend {
    private DatagramPacket packet;
    private Integer connectionInterface;
}
