package com.taldania.wastelibrary.helper;

import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.comm.RESTAddEvent;

/**
 * A diagnostic event for the backend. send() posts it through AddEvent when the configurator's
 * SEND_DEBUG_LOGS_AS_EVENTS is on, and does nothing otherwise.
 */
public class DebugEventLogger {

    private final AbstractConfigurator.SEVERITY severity;
    private final String category;
    private final String description;

    public DebugEventLogger(AbstractConfigurator.SEVERITY severity, String category, String description) {
        this.severity = severity;
        this.category = category;
        this.description = description;
    }

    /**
     * Asynchronous, so it may be called on the main thread.
     */
    public void send() {
        AbstractConfigurator configurator = AbstractConfigurator.getInstance();
        if (configurator.SEND_DEBUG_LOGS_AS_EVENTS) {
            new RESTAddEvent(configurator.getSource(), severity, category, description).doCall();
        }
    }
}
