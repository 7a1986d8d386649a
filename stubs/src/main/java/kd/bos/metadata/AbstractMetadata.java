/*
 * Stand-in for the platform's metadata object: holds one design document (format: see MetadataDao)
 * as a DOM. Id, number, model type and app id are the root's attributes; the localized values are
 * the locale elements of the properties of the elements that have an Id.
 */
package kd.bos.metadata;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public abstract class AbstractMetadata {

    private static final Pattern LOCALE = Pattern.compile("[a-z]{2,3}_[A-Za-z]{2,4}");

    protected final Document doc;
    private final Set<String> baseLocales;
    private String resBundleName;

    protected AbstractMetadata(Document doc) {
        this.doc = doc;
        this.baseLocales = getLocales();
    }

    public String getId() {
        return attr("Id");
    }

    public String getNumber() {
        return attr("Number");
    }

    public String getModelType() {
        return attr("ModelType");
    }

    public String getBizappId() {
        return attr("BizappId");
    }

    /**
     * The app number, or null when the metadata belongs to no app.
     */
    public String getResBundleName() {
        return resBundleName;
    }

    public void setResBundleName(String resBundleName) {
        this.resBundleName = resBundleName;
    }

    protected String attr(String name) {
        String value = doc.getDocumentElement().getAttribute(name);
        return value.isEmpty() ? null : value;
    }

    public Element getRoot() {
        return doc.getDocumentElement();
    }

    /**
     * The locales the stored document itself holds (before any per-locale row was applied).
     */
    public Set<String> getBaseLocales() {
        return baseLocales;
    }

    /**
     * Every locale that has a value in the document.
     */
    public Set<String> getLocales() {
        Set<String> locales = new LinkedHashSet<>();
        for (Element item : items(doc)) {
            for (Element prop : properties(item)) {
                for (Element loc : children(prop)) {
                    locales.add(loc.getTagName());
                }
            }
        }
        return locales;
    }

    public String getName(String locale) {
        return getValue(getRoot(), "Name", locale);
    }

    /**
     * Sets the value of "<id>.<Prop>" (id as replaceId writes it) for the locale; false when no
     * element has that id.
     */
    public boolean setLocaleValue(String resId, String locale, String text) {
        int dot = resId.lastIndexOf('.');
        if (dot <= 0) {
            return false;
        }
        String id = resId.substring(0, dot);
        for (Element item : items(doc)) {
            if (id.equals(replaceId(item.getAttribute("Id")))) {
                setValue(item, resId.substring(dot + 1), locale, text);
                return true;
            }
        }
        return false;
    }

    /**
     * The values of one locale, keyed by resource id "<id>.<Prop>".
     */
    public Map<String, String> getLocaleValues(String locale) {
        Map<String, String> values = new LinkedHashMap<>();
        for (Element item : items(doc)) {
            for (Element prop : properties(item)) {
                String value = getValue(item, prop.getTagName(), locale);
                if (value != null) {
                    values.put(replaceId(item.getAttribute("Id")) + "." + prop.getTagName(), value);
                }
            }
        }
        return values;
    }

    /**
     * The resource id of a key "<bundle>.<id>.<Prop>" (bundle "bos" when there is none) or of a
     * key that has no bundle.
     */
    public String toResId(String key) {
        String prefix = (resBundleName == null ? "bos" : resBundleName) + ".";
        return key.startsWith(prefix) ? key.substring(prefix.length()) : key;
    }

    public String toResKey(String resId) {
        return resBundleName == null ? resId : resBundleName + "." + resId;
    }

    /**
     * The whole document with only the values of the given locales.
     */
    public String toXml(Set<String> locales) {
        Document copy = (Document) doc.cloneNode(true);
        for (Element item : items(copy)) {
            for (Element prop : properties(item)) {
                for (Element loc : children(prop)) {
                    if (!locales.contains(loc.getTagName())) {
                        prop.removeChild(loc);
                    }
                }
                if (children(prop).isEmpty()) {
                    item.removeChild(prop);
                }
            }
        }
        return write(copy);
    }

    /**
     * A per-locale document: the root and, flat under it, each element that has a value in the
     * locale, with only those values.
     */
    public String toLocaleXml(String locale) {
        Document out = newDocument();
        Element root = out.createElement(getRoot().getTagName());
        root.setAttribute("Id", getId());
        out.appendChild(root);
        for (Element item : items(doc)) {
            Element target = item == getRoot() ? root : out.createElement(item.getTagName());
            target.setAttribute("Id", item.getAttribute("Id"));
            for (Element prop : properties(item)) {
                String value = getValue(item, prop.getTagName(), locale);
                if (value != null) {
                    setValue(target, prop.getTagName(), locale, value);
                }
            }
            if (target != root && !children(target).isEmpty()) {
                root.appendChild(target);
            }
        }
        return write(out);
    }

    /**
     * Applies the values of a per-locale document (the root matches the root, other elements by
     * Id).
     */
    public void applyLocaleXml(String xml) {
        Document other = parse(xml);
        Map<String, Element> byId = new LinkedHashMap<>();
        for (Element item : items(doc)) {
            byId.put(item.getAttribute("Id"), item);
        }
        for (Element src : items(other)) {
            Element target = src == other.getDocumentElement() ? getRoot() : byId.get(src.getAttribute("Id"));
            if (target == null) {
                continue;
            }
            for (Element prop : properties(src)) {
                for (Element loc : children(prop)) {
                    setValue(target, prop.getTagName(), loc.getTagName(), loc.getTextContent());
                }
            }
        }
    }

    // ---- document helpers shared by the stand-ins ----

    /**
     * The elements that carry an Id, in document order (the root first).
     */
    public static List<Element> items(Document d) {
        List<Element> items = new ArrayList<>();
        Element root = d.getDocumentElement();
        items.add(root);
        NodeList all = root.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            if (e.hasAttribute("Id")) {
                items.add(e);
            }
        }
        return items;
    }

    /**
     * The localizable properties of an element: children whose own children are all locale
     * elements.
     */
    public static List<Element> properties(Element item) {
        List<Element> props = new ArrayList<>();
        for (Element child : children(item)) {
            if (isProperty(child)) {
                props.add(child);
            }
        }
        return props;
    }

    public static boolean isProperty(Element e) {
        List<Element> locales = children(e);
        if (e.hasAttribute("Id") || locales.isEmpty()) {
            return false;
        }
        for (Element loc : locales) {
            if (!LOCALE.matcher(loc.getTagName()).matches()) {
                return false;
            }
        }
        return true;
    }

    public static List<Element> children(Element e) {
        List<Element> list = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                list.add((Element) n);
            }
        }
        return list;
    }

    public static String getValue(Element item, String prop, String locale) {
        for (Element p : children(item)) {
            if (p.getTagName().equals(prop)) {
                for (Element loc : children(p)) {
                    if (loc.getTagName().equals(locale)) {
                        return loc.getTextContent();
                    }
                }
            }
        }
        return null;
    }

    /** The last child element of e with the given tag, or null. */
    private static Element lastChild(Element e, String tag) {
        Element found = null;
        for (Element c : children(e)) {
            if (c.getTagName().equals(tag)) {
                found = c;
            }
        }
        return found;
    }

    public static void setValue(Element item, String prop, String locale, String text) {
        Element p = lastChild(item, prop);
        if (p == null) {
            p = item.getOwnerDocument().createElement(prop);
            item.insertBefore(p, item.getFirstChild());
        }
        Element loc = lastChild(p, locale);
        if (loc == null) {
            loc = item.getOwnerDocument().createElement(locale);
            p.appendChild(loc);
        }
        loc.setTextContent(text);
    }

    /**
     * The form of an id used in resource ids.
     */
    public static String replaceId(String id) {
        return id.replace("=", "_").replace("+", "_1_").replace("/", "_2_");
    }

    public static Document newDocument() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.bOS, e.getMessage());
        }
    }

    public static Document parse(String xml) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml.replace("\uFEFF", "").trim())));
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.bOS, "bad metadata xml: " + e.getMessage());
        }
    }

    public static String write(Document d) {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            StringWriter out = new StringWriter();
            t.transform(new DOMSource(d), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.bOS, e.getMessage());
        }
    }
}
