/*
 * Maps an attribute element to and from an Attribute. The element has a name attribute, its text,
 * and any number of object and service-ref children, each built by whichever converter the XStream
 * context holds for that type. Reading loops over every child, descending into each and climbing
 * back so the next sibling can be reached.
 */
package com.talrifen.xpush.loader.xstream.converter;

import com.talrifen.xpush.loader.xstream.model.service.Attribute;
import com.talrifen.xpush.loader.xstream.model.service.ServiceRef;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * <p>
 * XML 문서를 Service 객체로 생성 (Attribute)
 * </p>
 *
 */
public class AttributeConverter implements Converter {

	/**
	 * Java객체를 XML로 변환합니다.
	 *
	 * @param Object,HierarchicalStreamWriter,MarshallingContext
	 * @return void
	 */
	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		Attribute attribute = (Attribute) source;

		writer.addAttribute("name", attribute.getName());
		// The value is written before the children, so a populated Attribute produces text
		// followed by object elements and then service-ref elements.
		writer.setValue(attribute.getValue());

		for(com.talrifen.xpush.loader.xstream.model.service.Object obj: attribute.getObjectList()){
			writer.startNode("object");
			context.convertAnother(obj);
			writer.endNode();
		}

		for(ServiceRef serviceRef: attribute.getServiceRefList()){
			writer.startNode("service-ref");
			context.convertAnother(serviceRef);
			writer.endNode();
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
		// Unlike the Argument and Depends converters, this one stores the text as read, without
		// trimming.
		Attribute attribute = new Attribute();

		// Attributes Setting
		attribute.setName(reader.getAttribute("name"));

		// Text value Setting
		attribute.setValue(reader.getValue());

		// Children Setting
		while(reader.hasMoreChildren()){
			reader.moveDown();
			String nodeName = reader.getNodeName();

			// Children with any other name are skipped without error. The moveUp below still runs,
			// keeping descent and ascent paired.
			if (nodeName.equals("object")) {
				com.talrifen.xpush.loader.xstream.model.service.Object object = (com.talrifen.xpush.loader.xstream.model.service.Object)context.convertAnother(attribute, com.talrifen.xpush.loader.xstream.model.service.Object.class);
				attribute.getObjectList().add(object);

			}else if (nodeName.equals("service-ref")) {
				ServiceRef serviceRef = (ServiceRef)context.convertAnother(attribute, ServiceRef.class);
				attribute.getServiceRefList().add(serviceRef);
			}

			// move Up
			reader.moveUp();
		}
		return attribute;
	}

	/**
	 * Matches the exact class only, so a subclass of Attribute is not handled by this converter.
	 */
	@Override
	public boolean canConvert(Class type) {
		return type.equals(Attribute.class);
	}
}
