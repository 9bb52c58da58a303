/*
 * Declares an empty class with no fields or methods.
 */
package com.belnorio.http.entity;

public class Placeholder {
}
