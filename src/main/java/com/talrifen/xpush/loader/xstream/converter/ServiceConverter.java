/*
 * Maps a service element to and from a Service. It reads and writes the name, code, instance and
 * management attributes, then the attribute and depends children through the context. Since
 * depends can contain services, reading and writing recurse through DependsConverter back into
 * this converter for nested services.
 */
package com.talrifen.xpush.loader.xstream.converter;

import com.talrifen.xpush.loader.xstream.model.service.Attribute;
import com.talrifen.xpush.loader.xstream.model.service.Depends;
import com.talrifen.xpush.loader.xstream.model.service.Service;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * <p>
 * XML 문서를 Service 객체로 생성 (Service)
 * </p>
 *
 */
public class ServiceConverter implements Converter {

	/**
	 * Java객체를 XML로 변환합니다.
	 *
	 * @param Object,HierarchicalStreamWriter,MarshallingContext
	 * @return void
	 */
	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		Service service = (Service) source;

		// Attributes Setting
		writer.addAttribute("name", service.getName());
		writer.addAttribute("code", service.getCode());
		writer.addAttribute("instance", service.getInstance());
		// Management is always written, as "true" or "false", even when the source XML omitted it.
		writer.addAttribute("management", Boolean.toString(service.isManagement()));

		// Children Setting
		for(Attribute attribute : service.getAttributeList()){
			writer.startNode("attribute");
			context.convertAnother(attribute);
			writer.endNode();
		}

		// Depends are written after all attributes, so interleaved input comes back grouped.
		for(Depends depend : service.getDependsList()){
			writer.startNode("depends");
			context.convertAnother(depend);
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
		Service service = new Service();

		// Attributes Setting
		service.setName(reader.getAttribute("name"));
		service.setCode(reader.getAttribute("code"));
		// A service nested in depends gets the same "singleton" default as a top-level one.
		service.setInstance(reader.getAttribute("instance") == null ? "singleton" : reader.getAttribute("instance"));
		// parseBoolean turns a missing attribute, or any text other than a case-insensitive
		// "true", into false. For example, "yes" gives false.
		service.setManagement(Boolean.parseBoolean(reader.getAttribute("management")));

		// Children Setting
		while(reader.hasMoreChildren()){
			reader.moveDown();
			String nodeName = reader.getNodeName();

			// Attributes and depends keep their document order in their lists, and any other child
			// element is ignored.
			if (nodeName.equals("attribute")) {
				Attribute attribute = (Attribute)context.convertAnother(service, Attribute.class);
				service.getAttributeList().add(attribute);
			}else if (nodeName.equals("depends")) {
				Depends depend = (Depends)context.convertAnother(service, Depends.class);
				service.getDependsList().add(depend);
			}

			// move Up
			reader.moveUp();
		}
		return service;
	}

	/**
	 * Exact-class comparison, so only Service itself is handled.
	 */
	@Override
	public boolean canConvert(Class type) {
		return type.equals(Service.class);
	}
}
