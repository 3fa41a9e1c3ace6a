/*
 * Base for stored elements, adding a content comparison between instances.
 */
package com.zentedex.budgettracker.elements;

public abstract class AbstractElement implements IDbElement {
	public abstract boolean isContentEqual(AbstractElement abstractObject);
}
