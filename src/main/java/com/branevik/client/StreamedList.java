/*
 * Declares a public interface with no methods or constants.
 */
package com.branevik.client;

public interface StreamedList
    {

    }
