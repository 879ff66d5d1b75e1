/*
 * Abstract InputStream base for connector streams that adds no members of its own.
 */
package com.zenmebex.dcent.wam;

import java.io.InputStream;

public abstract class ConnectorInputStream extends InputStream {
	
}
