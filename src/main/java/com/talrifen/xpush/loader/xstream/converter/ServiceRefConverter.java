package com.talrifen.xpush.loader.xstream.converter;

import com.talrifen.xpush.loader.xstream.model.service.ServiceRef;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * <p>
 * XML 문서를 Service 객체로 생성 (ServiceRef)
 * </p>
 *
 */
public class ServiceRefConverter implements Converter {

	/**
	 * Java객체를 XML로 변환합니다.
	 *
	 * @param Object,HierarchicalStreamWriter,MarshallingContext
	 * @return void
	 */
	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		ServiceRef serviceRef = (ServiceRef) source;

		// Null and empty values both produce an element with no text.
		if(serviceRef.getValue() != null && !serviceRef.getValue().equals("")) {
			// Text value Setting
			writer.setValue(serviceRef.getValue());
		}
	}

	/**
	 * XML을 Java객체로 변환합니다.
	 *
	 * @param HierarchicalStreamReader,UnmarshallingContext
	 * @return Object
	 */
	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		ServiceRef serviceRef = new ServiceRef();

		// Whitespace-only text leaves the value unset, matching what marshal writes for null or
		// empty; child elements are never read.
		String value = reader.getValue().trim();
		if(value != null && !value.equals("")) {
			// Text value Setting
			serviceRef.setValue(value);
		}
		return serviceRef;
	}

	@Override
	public boolean canConvert(Class type) {
		return type.equals(ServiceRef.class);
	}
}
