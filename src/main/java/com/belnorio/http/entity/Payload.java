/*
 * Holds a single public string field, data, with no accessors.
 */
package com.belnorio.http.entity;

public class Payload {

    public String data;
}
