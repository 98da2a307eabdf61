/*
 * Maps an object element to and from the model's own Object class. That class shares its simple
 * name with java.lang.Object, so it is written fully qualified throughout. An object carries a
 * code attribute and any mix of attribute and invoke children, each delegated to its converter
 * through the context.
 */
package com.talrifen.xpush.loader.xstream.converter;

import com.talrifen.xpush.loader.xstream.model.service.Attribute;
import com.talrifen.xpush.loader.xstream.model.service.Invoke;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * <p>
 * XML 문서를 Service 객체로 생성 (Object)
 * </p>
 *
 */
public class ObjectConverter implements Converter {

	/**
	 * Java객체를 XML로 변환합니다.
	 *
	 * @param Object,HierarchicalStreamWriter,MarshallingContext
	 * @return void
	 */
	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		com.talrifen.xpush.loader.xstream.model.service.Object object = (com.talrifen.xpush.loader.xstream.model.service.Object) source;
		writer.addAttribute("code", object.getCode());

		// All attributes are written before all invokes, so a document that interleaved them is
		// not reproduced in its read order.
		for(Attribute attribute: object.getAttributeList()){
			writer.startNode("attribute");
			context.convertAnother(attribute);
			writer.endNode();
		}

		for(Invoke invoke: object.getInvokeList()){
			writer.startNode("invoke");
			context.convertAnother(invoke);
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
		com.talrifen.xpush.loader.xstream.model.service.Object object = new com.talrifen.xpush.loader.xstream.model.service.Object();

		// Attributes Setting
		object.setCode(reader.getAttribute("code"));

		// Children Setting
		while(reader.hasMoreChildren()){
			reader.moveDown();
			String nodeName = reader.getNodeName();

			// Invoke and attribute children may appear in any order and any number. Each goes to
			// its own list, and other names are skipped.
			if (nodeName.equals("invoke")){
				Invoke invoke = (Invoke)context.convertAnother(object, Invoke.class);
				object.getInvokeList().add(invoke);

			}else if (nodeName.equals("attribute")) {
				Attribute attribute = (Attribute)context.convertAnother(object, Attribute.class);
				object.getAttributeList().add(attribute);
			}

			// move Up
			reader.moveUp();
		}
		return object;
	}

	/**
	 * The check compares against the model class, not java.lang.Object, so this converter does not
	 * claim arbitrary types.
	 */
	@Override
	public boolean canConvert(Class type) {
		return type.equals(com.talrifen.xpush.loader.xstream.model.service.Object.class);
	}
}
