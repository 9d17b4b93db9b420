/* Stand-in for the host platform's adapter SDK (not served): written from the adapter's calls. */
package com.galvarex.alive.common.adapter3.describe;

import com.galvarex.alive.common.adapter3.Logger;
import com.galvarex.alive.common.adapter3.describe.ResourceKindDescribe.AttributeDescribe;
import com.galvarex.alive.common.adapter3.describe.ResourceKindDescribe.IdentifierDescribe;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An adapter kind as its describe.xml declares it:
 * AdapterKind(key) with CredentialKinds/CredentialKind(key) and ResourceKinds/ResourceKind(key, type,
 * credentialKind="a,b") holding ResourceIdentifier(key), nested ResourceGroup(key) and ResourceAttribute(key).
 */
public class AdapterDescribe {

    public record CredentialKind(String key) {
    }

    private String key;
    private final List<CredentialKind> credentialKinds = new ArrayList<>();
    private final Map<String, ResourceKindDescribe> resourceKinds = new LinkedHashMap<>();

    /** Parses the describe file at path; null when it is missing or cannot be read. */
    public static AdapterDescribe make(String path) {
        try {
            File file = new File(path);
            if (!file.isFile()) {
                return null;
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element root = factory.newDocumentBuilder().parse(file).getDocumentElement();
            if (!"AdapterKind".equals(root.getTagName())) {
                return null;
            }
            AdapterDescribe describe = new AdapterDescribe();
            describe.key = root.getAttribute("key");
            for (Element kinds : children(root, "CredentialKinds")) {
                for (Element kind : children(kinds, "CredentialKind")) {
                    describe.credentialKinds.add(new CredentialKind(kind.getAttribute("key")));
                }
            }
            for (Element kinds : children(root, "ResourceKinds")) {
                for (Element kind : children(kinds, "ResourceKind")) {
                    ResourceKindDescribe rk = readResourceKind(kind);
                    describe.resourceKinds.put(rk.getKey(), rk);
                }
            }
            return describe;
        } catch (Exception e) {
            Logger.getDefaultLogger(AdapterDescribe.class.getName()).error("Cannot read " + path, e);
            return null;
        }
    }

    private static ResourceKindDescribe readResourceKind(Element kind) {
        ResourceKindDescribe rk = new ResourceKindDescribe();
        rk.setKey(kind.getAttribute("key"));
        rk.setType(toInt(kind.getAttribute("type")));
        for (String credentialKind : kind.getAttribute("credentialKind").split(",")) {
            if (!credentialKind.isBlank()) {
                rk.getCredentialKinds().add(credentialKind.trim());
            }
        }
        for (Element id : children(kind, "ResourceIdentifier")) {
            rk.getIdentifiers().add(new IdentifierDescribe(id.getAttribute("key")));
        }
        readAttributes(kind, "", rk.getAttributes());
        return rk;
    }

    private static void readAttributes(Element parent, String prefix, List<AttributeDescribe> attributes) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            Element e = (Element) n;
            if ("ResourceGroup".equals(e.getTagName())) {
                readAttributes(e, prefix + e.getAttribute("key") + "|", attributes);
            } else if ("ResourceAttribute".equals(e.getTagName())) {
                attributes.add(new AttributeDescribe(prefix + e.getAttribute("key")));
            }
        }
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> result = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && tag.equals(((Element) n).getTagName())) {
                result.add((Element) n);
            }
        }
        return result;
    }

    private static int toInt(String s) {
        try {
            return s == null || s.isBlank() ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getAdapterKindKey() {
        return key;
    }

    public List<CredentialKind> getCredentialKinds() {
        return credentialKinds;
    }

    public Collection<ResourceKindDescribe> getResourceKinds() {
        return resourceKinds.values();
    }

    /** The resource kind with this key, or null. */
    public ResourceKindDescribe getResourceKind(String resourceKindKey) {
        return resourceKinds.get(resourceKindKey);
    }
}
