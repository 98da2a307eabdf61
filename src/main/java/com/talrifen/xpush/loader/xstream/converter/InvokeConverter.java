/*
 * Maps an invoke element to and from an Invoke: a name attribute plus an ordered list of argument
 * children, each converted through the context by the Argument converter. Argument order follows
 * document order on read and is kept on write.
 */
package com.talrifen.xpush.loader.xstream.converter;

import com.talrifen.xpush.loader.xstream.model.service.Argument;
import com.talrifen.xpush.loader.xstream.model.service.Invoke;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * <p>
 * XML 문서를 Service 객체로 생성 (Invoke)
 * </p>
 *
 */
public class InvokeConverter implements Converter {

	/**
	 * Java객체를 XML로 변환합니다.
	 *
	 * @param Object,HierarchicalStreamWriter,MarshallingContext
	 * @return void
	 */
	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		Invoke invoke = (Invoke) source;
		writer.addAttribute("name", invoke.getName());

		// An Invoke with no arguments is written as an empty element carrying only its name.
		for (Argument arg: invoke.getArgumentList()) {
			writer.startNode("argument");
			context.convertAnother(arg);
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
		Invoke invoke = new Invoke();

		// Attributes Setting
		invoke.setName(reader.getAttribute("name"));

		// Children Setting
		while(reader.hasMoreChildren()){
			reader.moveDown();
			String nodeName = reader.getNodeName();

			// Non-argument children are ignored. Every child is still entered and left, so the
			// loop advances to the next sibling.
			if (nodeName.equals("argument")){
				Argument argument = (Argument)context.convertAnother(invoke, Argument.class);
				invoke.getArgumentList().add(argument);
			}

			// move Up
			reader.moveUp();
		}
		return invoke;
	}

	@Override
	public boolean canConvert(Class type) {
		return type.equals(Invoke.class);
	}
}
