/*
 * Declares a concrete subclass of TobePublisherService with no members of its own.
 */
package com.talrifen.xpush.service.publish;

import com.talrifen.xpush.fw.service.publish.TobePublisherService;

public class MiPlatformPublisherService extends TobePublisherService {
}
