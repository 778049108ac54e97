package com.branevik.client;

import java.util.Properties;

/** A Runnable that carries named values (such as its "session") for those who look it up while it runs. */
public abstract class WRunnable extends Properties implements Runnable {
}
