/*
 * Maps an argument element to and from an Argument. The element carries a type attribute plus
 * either trimmed text or a nested object element. The nested object is handed back to the XStream
 * context, so whichever converter is registered for the model's Object class builds it. Text takes
 * precedence over nested objects in both directions.
 */
package com.talrifen.xpush.loader.xstream.converter;

import com.talrifen.xpush.loader.xstream.model.service.Argument;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * <p>
 * XML 문서를 Service 객체로 생성 (Argument)
 * </p>
 *
 */
public class ArgumentConverter implements Converter {

	/**
	 * Java객체를 XML로 변환합니다.
	 *
	 * @param Object,HierarchicalStreamWriter,MarshallingContext
	 * @return void
	 */
	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		Argument argument = (Argument) source;
		writer.addAttribute("type", argument.getType());

		// A non-empty value suppresses the object children, so an Argument holding both a value
		// and objects is written without its objects.
		if (argument.getValue() != null && !argument.getValue().equals("")) {
			writer.setValue(argument.getValue());

		}else {
			for(com.talrifen.xpush.loader.xstream.model.service.Object obj: argument.getObjectList()){
				writer.startNode("object");
				context.convertAnother(obj);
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
		Argument argument = new Argument();

		// Attributes Setting
		argument.setType(reader.getAttribute("type"));

		String value = reader.getValue().trim();
		// Example: <argument type="int"> 5 </argument> yields type "int" and value "5".
		// Whitespace-only text falls through to the child branch.
		if(value != null && !value.equals("")) {
			// Text value Setting
			argument.setValue(value);

		}else if (reader.hasMoreChildren()) {
			// Children Setting
			reader.moveDown();
			// Only the first child element is read, whatever its name, and it is always converted
			// as an Object. The moveDown and moveUp must pair so the reader ends back on the
			// argument element.
			com.talrifen.xpush.loader.xstream.model.service.Object object = (com.talrifen.xpush.loader.xstream.model.service.Object)context.convertAnother(argument, com.talrifen.xpush.loader.xstream.model.service.Object.class);
			argument.getObjectList().add(object);

			// move Up
			reader.moveUp();
		}

		return argument;
	}

	@Override
	public boolean canConvert(Class type) {
		return type.equals(Argument.class);
	}
}
