/*
 * Declares an empty command holder with no fields or methods.
 */
package com.cyteno.intercomcamera.comm;

public class NovaCommand {
}
