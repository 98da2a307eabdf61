package com.talrifen.xpush.service.notification.type;

/**
 * Marker interface with no methods; Notification implements it.
 */
public interface Notifiable
{
}
