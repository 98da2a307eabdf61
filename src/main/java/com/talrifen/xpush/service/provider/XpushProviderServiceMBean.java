package com.talrifen.xpush.service.provider;

import java.util.List;

/**
 * JMX view of the connected providers (xpush:type=xpushProviderService).
 */
public interface XpushProviderServiceMBean {
    int getProviderCount();

    List<ProviderData> getProviderData();
}
