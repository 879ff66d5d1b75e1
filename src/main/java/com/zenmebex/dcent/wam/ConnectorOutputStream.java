/*
 * Abstract OutputStream base for connector streams that adds no members of its own.
 */
package com.zenmebex.dcent.wam;

import java.io.OutputStream;

public abstract class ConnectorOutputStream extends OutputStream {

}
