/*
 * Holds the REQ_SOURCE code for stored requests saved from the KX side.
 */
package com.wellaria.ups.enums;

/**
 * REQ_SOURCE codes of stored requests. The REQ_SOURCE setting gives "0" and "1" for requests
 * taken by this service; requests saved from the KX side get their own code.
 */
public class ReqResource {
	public static final String KX = "2";
}
