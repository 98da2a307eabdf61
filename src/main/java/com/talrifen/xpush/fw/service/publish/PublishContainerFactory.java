/*
 * Creates PublishContainer instances, either without arguments or from a given PublishProtocol;
 * both may throw any Exception.
 */
package com.talrifen.xpush.fw.service.publish;

/**
 * PublishContainerを生成するファクトリ。
 */
public interface PublishContainerFactory {

	public PublishContainer createContainer() throws Exception;

	public PublishContainer createContainer(PublishProtocol pp) throws Exception;

}
