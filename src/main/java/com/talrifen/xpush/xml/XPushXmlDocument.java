package com.talrifen.xpush.xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * JDOM Document를 기반으로 XPUSH의 XML 방식의 데이터 송수신을 처리할 수 있도록 한 XML Utility
 *
 */
public class XPushXmlDocument {
	private SAXBuilder builder = new SAXBuilder();
	private Document jdomDoc;
	private Element root;

	private XPushXmlDocument(Reader reader) throws JDOMException, IOException {
		// 외부 엔티티 및 외부 DTD 로딩 차단
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// root is taken once from this document. Later setJdomDoc calls do not update it.
		jdomDoc = builder.build(reader);
		root = jdomDoc.getRootElement();
	}

	/**
	 * XML 파싱을 위한 XPush XmlDocument 만듦
	 * @param rawXmlString 원본 XML 식의 데이터
	 * @return XML Document 객체
	 * @throws JDOMException
	 * @throws IOException 
	 */
	public static XPushXmlDocument build(String rawXmlString) throws JDOMException, IOException {
		return build(new StringReader(rawXmlString));
	}

	/**
	 * 파일을 기반으로 한 XML Document 생성
	 * @param file 원본 XML 파일
	 * @return  XML Document 객체
	 * @throws JDOMException
	 * @throws IOException
	 */
	public static XPushXmlDocument build(File file) throws JDOMException, IOException {
		// FileReader decodes with the platform default charset, not the encoding named in the XML
		// declaration.
		return build(new FileReader(file));
	}

	/**
	 * reader에 기반한 데이터로부터 XPush의 XML Document 생성
	 * @param reader Input  Reader 객체
	 * @return XML Document 객체
	 * @throws JDOMException
	 * @throws IOException
	 */
	public static XPushXmlDocument build(Reader reader) throws JDOMException, IOException {
		return new XPushXmlDocument(reader);
	}

	/**
	 * Attriute(속성)으로 Element 검색
	 * @param name 속성 이름
	 * @param value 속성 값
	 * @return 검색된 Element
	 */
	public Element retrieveElementByAttribute(String name, String value) {
		// The root element itself is never matched; only its descendants are searched.
		return retrieveElementByAttribute(root, name, value);
	}

	/**
	 * Attribute(속성)으로 해당 Element를 검색
	 * @param element 시작 Element
	 * @param name 속성 이름 
	 * @param value 속성 값
	 * @return 검색된 Element
	 */
	public Element retrieveElementByAttribute(Element element, String name, String value) {
		// The search is depth-first in document order and returns the first element whose
		// attribute value equals the given value exactly, case-sensitive. It returns null when
		// nothing matches.
		List<Element> children = element.getChildren();
		for (Element child : children) {
			// attribute검색
			if (child.hasAttributes()) {
				Attribute attribute = child.getAttribute(name);
				if (attribute != null) {
					// 전달된 value를 가진 Element발견시
					if (attribute.getValue().equals(value))
						return child;
				}
			}

			// A child's subtree is searched before that child's later siblings.
			Element retrieved = retrieveElementByAttribute(child, name, value);
			if (retrieved != null)
				return retrieved;
		}
		return null;
	}

	public String toXmlString() throws IOException {
		return toXmlString(jdomDoc);
	}
	
	/**
	 * 명시된 Document를 XML String으로 변환해서 반환함, xml선언부를 제거함
	 * @param jdomDoc 변환 대상 document
	 * @return XML String
	 * @throws IOException
	 */
	public String toXmlString(Document jdomDoc) throws IOException {
		XMLOutputter out = new XMLOutputter();
		
		// xml선언부 제거
		Format rawFormat = Format.getRawFormat();
		// The raw format keeps whitespace exactly as in the document. Only the XML declaration is
		// dropped.
		rawFormat.setOmitDeclaration(true); 
		out.setFormat(rawFormat);
		
		StringWriter writer = new StringWriter();
		out.output(jdomDoc, writer);

		return writer.toString();
	}

	public Document getJdomDoc() {
		return jdomDoc;
	}

	/**
	 * This replaces only the document; root still points into the previous one, so searches
	 * without an explicit element use the old tree.
	 */
	public void setJdomDoc(Document jdomDoc) {
		this.jdomDoc = jdomDoc;
	}

	public Element getRoot() {
		return root;
	}

	public void setRoot(Element root) {
		this.root = root;
	}
}
