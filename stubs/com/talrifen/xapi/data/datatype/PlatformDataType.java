// Stand-in for the platform-data library (com.talrifen.xapi), written from the servlets' calls.
package com.talrifen.xapi.data.datatype;

/** Column types of a DataSet; the servlets only use STRING. */
public enum PlatformDataType {
	STRING
}
