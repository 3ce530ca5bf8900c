/*
 * Only keeps the channel handler it is given and adds no behavior.
 */
package handlers;

import app.api.AppApiChannelHandler;

/**
 * The "hamrahpay" group's handler slot. AppApiChannelHandler serves those calls itself.
 */
public final class HamrahPayHandler {
    public final AppApiChannelHandler handler;

    public HamrahPayHandler(AppApiChannelHandler handler) {
        this.handler = handler;
    }
}
