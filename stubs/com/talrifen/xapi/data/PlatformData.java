// Stand-in for the platform-data library (com.talrifen.xapi), written from the servlets' calls.
package com.talrifen.xapi.data;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.talrifen.xapi.data.datatype.PlatformDataType;

/**
 * Parameters plus named datasets, exchanged as one XML document (request body and
 * response alike; saveXml writes it, loadXml reads it back):
 * <pre>
 * &lt;PlatformData&gt;
 *   &lt;Parameters&gt;
 *     &lt;Parameter id="ErrorCode"&gt;0&lt;/Parameter&gt;
 *   &lt;/Parameters&gt;
 *   &lt;Dataset id="RELI_DATASET_SEARCH"&gt;
 *     &lt;Columns&gt;
 *       &lt;Column id="ID" type="STRING"/&gt;
 *       &lt;Column id="UserID" type="STRING"/&gt;
 *     &lt;/Columns&gt;
 *     &lt;Rows&gt;
 *       &lt;Row type="update"&gt;&lt;Col id="ID"&gt;12&lt;/Col&gt;&lt;Col id="UserID"&gt;kim&lt;/Col&gt;&lt;/Row&gt;
 *     &lt;/Rows&gt;
 *     &lt;RemovedRows&gt;
 *       &lt;Row type="delete"&gt;&lt;Col id="ID"&gt;7&lt;/Col&gt;&lt;/Row&gt;
 *     &lt;/RemovedRows&gt;
 *   &lt;/Dataset&gt;
 * &lt;/PlatformData&gt;
 * </pre>
 * Row type is normal (0), insert (1), update (2) or delete; a missing type means normal.
 * Deleted rows are listed under RemovedRows (a delete row under Rows is moved there).
 * A null value is written by leaving out its Parameter or Col element; an empty element is "".
 * Column type is a PlatformDataType name; values are element text, UTF-8.
 */
public class PlatformData {
	private final VariableList variables = new VariableList();
	private final List<DataSet> dataSets = new ArrayList<>();

	public VariableList getVariableList() {
		return variables;
	}

	/** The first dataset of that name, or null. */
	public DataSet getDataSet(String name) {
		for (DataSet dataSet : dataSets)
			if (name.equals(dataSet.getName()))
				return dataSet;
		return null;
	}

	public void addDataSet(DataSet dataSet) {
		dataSets.add(dataSet);
	}

	public List<DataSet> getDataSetList() {
		return dataSets;
	}

	public String saveXml() {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			doc.setXmlStandalone(true);
			Element root = add(doc, "PlatformData", null);
			Element params = add(root, "Parameters", null);
			for (Map.Entry<String, String> e : variables.values.entrySet())
				if (e.getValue() != null)
					add(params, "Parameter", e.getKey()).setTextContent(e.getValue());
			for (DataSet ds : dataSets) {
				Element set = add(root, "Dataset", ds.getName());
				Element columns = add(set, "Columns", null);
				for (int i = 0; i < ds.columns.size(); i++)
					add(columns, "Column", ds.columns.get(i)).setAttribute("type", ds.types.get(i).name());
				addRows(add(set, "Rows", null), ds, ds.rows);
				addRows(add(set, "RemovedRows", null), ds, ds.removed);
			}
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			StringWriter out = new StringWriter();
			t.transform(new DOMSource(doc), new StreamResult(out));
			return out.toString();
		} catch (Exception e) {
			throw new IllegalStateException("cannot write platform data", e);
		}
	}

	private static void addRows(Element parent, DataSet ds, List<DataSet.Row> rows) {
		for (DataSet.Row row : rows) {
			Element r = add(parent, "Row", null);
			r.setAttribute("type", DataSet.ROW_TYPES.get(row.type));
			for (int i = 0; i < ds.columns.size(); i++) {
				String value = DataSet.get(row, i);
				if (value != null)
					add(r, "Col", ds.columns.get(i)).setTextContent(value);
			}
		}
	}

	/** Appends a child element, with attribute id when given. */
	private static Element add(Node parent, String tag, String id) {
		Document doc = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
		Element e = doc.createElement(tag);
		if (id != null)
			e.setAttribute("id", id);
		parent.appendChild(e);
		return e;
	}

	/** Parses the format written by saveXml. */
	public static PlatformData loadXml(InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
		if (!"PlatformData".equals(root.getTagName()))
			throw new IllegalArgumentException("root element is " + root.getTagName());
		PlatformData data = new PlatformData();
		for (Element params : children(root, "Parameters"))
			for (Element p : children(params, "Parameter"))
				data.variables.add(Variable.createVariable(p.getAttribute("id"), p.getTextContent()));
		for (Element set : children(root, "Dataset")) {
			DataSet ds = new DataSet();
			ds.setName(set.getAttribute("id"));
			for (Element columns : children(set, "Columns"))
				for (Element c : children(columns, "Column"))
					ds.addColumn(c.getAttribute("id"), PlatformDataType.valueOf(c.getAttribute("type")));
			for (Element rows : children(set, "Rows"))
				readRows(ds, rows, -1);
			for (Element rows : children(set, "RemovedRows"))
				readRows(ds, rows, DataSet.DELETED);
			data.addDataSet(ds);
		}
		return data;
	}

	/** Reads the Row children; type is forced unless -1. */
	private static void readRows(DataSet ds, Element parent, int type) {
		for (Element r : children(parent, "Row")) {
			int rowType = type;
			if (rowType < 0)
				rowType = r.hasAttribute("type") ? DataSet.ROW_TYPES.indexOf(r.getAttribute("type")) : DataSet.NORMAL;
			if (rowType < 0)
				throw new IllegalArgumentException("bad row type " + r.getAttribute("type"));
			DataSet.Row row = ds.addRow(rowType);
			for (Element c : children(r, "Col")) {
				int index = ds.columns.indexOf(c.getAttribute("id"));
				if (index < 0)
					throw new IllegalArgumentException("no column " + c.getAttribute("id") + " in dataset " + ds.getName());
				DataSet.set(row, index, c.getTextContent());
			}
		}
	}

	private static List<Element> children(Element parent, String tag) {
		List<Element> list = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && tag.equals(((Element) n).getTagName()))
				list.add((Element) n);
		return list;
	}
}
