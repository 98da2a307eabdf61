/*
 * Maps a depends element to and from a Depends, which holds either a trimmed text value or a
 * nested service element. The nested service is converted by the context's Service converter. As
 * with arguments, text takes precedence both when writing and when reading.
 */
package com.talrifen.xpush.loader.xstream.converter;

import com.talrifen.xpush.loader.xstream.model.service.Depends;
import com.talrifen.xpush.loader.xstream.model.service.Service;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * <p>
 * XML 문서를 Service 객체로 생성 (Depends)
 * </p>
 *
 */
public class DependsConverter implements Converter {

	/**
	 * Java객체를 XML로 변환합니다.
	 *
	 * @param Object,HierarchicalStreamWriter,MarshallingContext
	 * @return void
	 */
	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		Depends depend = (Depends) source;

		// When a value is present, any listed services are not written out.
		if (depend.getValue() != null && !depend.getValue().equals("")) {
			writer.setValue(depend.getValue());

		}else {
			for(Service service: depend.getServiceList()){
				writer.startNode("service");
				context.convertAnother(service);
				writer.endNode();
			}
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
		Depends depend = new Depends();

		String value = reader.getValue().trim();
		// Blank or whitespace-only text falls through to the child branch. There only the first
		// child element is read, and it is always treated as a service.
		if(value != null && !value.equals("")) {
			// Text value Setting
			depend.setValue(value);

		}else if (reader.hasMoreChildren()) {
			// Children Setting
			reader.moveDown();
			Service service = (Service)context.convertAnother(depend, Service.class);
			depend.getServiceList().add(service);

			// move Up
			reader.moveUp();
		}
		return depend;
	}

	@Override
	public boolean canConvert(Class type) {
		return type.equals(Depends.class);
	}
}
