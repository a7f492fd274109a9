/*
 * Describes one activity or fragment from the flow configuration: its full name, a type derived
 * from that name, its non-empty element attributes, and the navigation steps leaving it, keyed by
 * step name. init must run before getType, getName or getAttribute return anything useful; the
 * caller adds steps afterwards.
 */
package com.valbedor.heartmark.business.uiflow;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class UIComDesc {
    public static int UIComType_Activity = 1;
    public static int UIComType_Fragment = 2;
    private int type;
    private String name;
    private Map<String, GoAction> goActionMap = new HashMap<String, GoAction>();
    private Map<String, String> attrMap;

    public void init(Element comEle, String defPackage) {
        String attrname = comEle.getAttribute("name");
        if (attrname.startsWith(".")) {
            attrname = defPackage + attrname;
        }
        this.name = attrname;
        // The type comes from a substring of the name, and Activity is checked first. A name
        // containing both words counts as an activity, and one containing neither aborts loading.
        if (name.indexOf("Activity") >= 0) {
            type = UIComType_Activity;
        } else if (name.indexOf("Fragment") >= 0) {
            type = UIComType_Fragment;
        } else {
            throw new RuntimeException("UIComponent :" + name + " not contain Activity Or Fragment");
        }
        NamedNodeMap namedNodeMap = comEle.getAttributes();
        attrMap = new HashMap<String, String>();
        for (int i = 0; i < namedNodeMap.getLength(); i++) {
            Node node = namedNodeMap.item(i);
            String name = node.getNodeName();
            String value = node.getNodeValue();
            // Empty values are dropped, so getAttribute returns null for both absent and empty
            // attributes; the name attribute is stored too, without the package prefix.
            if (value == null || value.length() == 0) {
                continue;
            }
            attrMap.put(name, value);
        }
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public GoAction getGoAction(String name) {
        return goActionMap.get(name);
    }

    public void addGoAction(String goActionName, GoAction goAction) {
        goActionMap.put(goActionName, goAction);
    }

    public String getAttribute(String name) {
        return attrMap.get(name);
    }
}
