/*
 * Holds one navigation step read from a child element of a UI component in the flow configuration:
 * the target component name, its kind and name, and an optional container activity.
 */
package com.valbedor.heartmark.business.uiflow;

import org.w3c.dom.Element;

public class GoAction {

    private String target;
    private String kind;
    private String name;
    private String containerActivity;
    /**
     * A target starting with a dot gets defPackage prepended, so ".Home" under package "a.b"
     * becomes "a.b.Home"; an empty container-activity attribute is stored as null.
     */
    public void init(Element goele,String defPackage) {
        String attrtarget = goele.getAttribute("target");
        if (attrtarget.startsWith(".")) {
            attrtarget = defPackage + attrtarget;
        }
        this.target = attrtarget;
        this.kind = goele.getAttribute("kind");
        this.name = goele.getAttribute("name");
        String attrContainerActivity = goele.getAttribute("container-activity");
        if (attrContainerActivity.length() > 0) {
            containerActivity = attrContainerActivity;
        } else {
            containerActivity = null;
        }
    }
    public String getName() {
        return name;
    }
    public String getKind() {
        return kind;
    }
    public String getTarget() {
        return target;
    }
	public String getContainerActivity() {
		return containerActivity;
	}
    

}
