// Stands in for AbstractBody of the vendor's customised jbosh library, com.melmevo.jbosh (not served by a
// registry): a BOSH <body/> element.
package com.melmevo.jbosh;

public abstract class AbstractBody {

	public abstract String toXML();
}
