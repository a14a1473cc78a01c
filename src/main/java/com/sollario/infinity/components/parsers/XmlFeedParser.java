package com.sollario.infinity.components.parsers;

import com.sollario.infinity.components.objectified.FeedContent;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The XML twin of JsonFeedParser: dataRootPath names the repeating element, e.g. rss.channel.item
 */
public class XmlFeedParser {

    /**
     * Returns null when parsing fails, a level of the path is missing or no item is found, and
     * never an empty list.
     */
    public ArrayList<FeedContent> parse(InputStream in, String dataRootPath)
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            //A feed's document type may stay, but nothing outside the feed is read for it
            try
            {
                // These calls share one try, so if the factory refuses a feature, those after it
                // are not set.
                factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            }
            catch (ParserConfigurationException ex)
            {
                //Android's own factory takes none of these, and its parser reads no external DTD or entity
            }
            Element element = factory.newDocumentBuilder().parse(in).getDocumentElement();
            // Split on a literal dot: "rss.channel.item" gives ["rss", "channel", "item"].
            String[] hierarchy = dataRootPath.split("\\.");

            //The path may start with the root element itself
            int index = hierarchy[0].equals(element.getNodeName()) ? 1 : 0;
            // Every name but the last is followed through its first matching child. A missing
            // level leaves element null and the method returns null.
            for (; index < hierarchy.length - 1 && element != null; index++) {
                ArrayList<Element> children = childElements(element, hierarchy[index]);
                element = children.isEmpty() ? null : children.get(0);
            }

            if (element != null) {
                ArrayList<FeedContent> list = new ArrayList<>();
                // The last name collects every matching direct child of the element reached, in
                // document order.
                for (Element item : childElements(element, hierarchy[hierarchy.length - 1])) {
                    list.add(parseElement(item));
                }
                if (list.size() > 0) {
                    list.trimToSize();
                    return list;
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Attributes and text-only children become strings; children with their own children or attributes
     * become objs, or arrays when their name repeats
     */
    protected FeedContent parseElement(Element element)
    {
        FeedContent feedContent = new FeedContent();
        feedContent.strings = new HashMap<>();
        feedContent.objs = new HashMap<>();
        feedContent.arrays = new HashMap<>();

        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            // Attributes go in first, so a text-only child with the same name does not replace
            // them.
            feedContent.strings.put(attribute.getNodeName(), attribute.getNodeValue());
        }

        for (Element child : childElements(element, null)) {
            String key = child.getNodeName();
            boolean hasChildren = !childElements(child, null).isEmpty();

            // Among repeated text-only children only the first text is kept. A leaf with
            // attributes is stored here and also in objs or arrays.
            if (!hasChildren && !feedContent.strings.containsKey(key)) {
                feedContent.strings.put(key, child.getTextContent().trim());
            }

            if (hasChildren || child.hasAttributes()) {
                FeedContent childContent = parseElement(child);
                // A name is counted as repeated among its siblings. A name that occurs twice goes
                // to arrays in document order, and a name that occurs once goes to objs.
                if (childElements(element, key).size() > 1) {
                    if (!feedContent.arrays.containsKey(key)) {
                        feedContent.arrays.put(key, new ArrayList<FeedContent>());
                    }
                    feedContent.arrays.get(key).add(childContent);
                } else {
                    feedContent.objs.put(key, childContent);
                }
            }
        }
        return feedContent;
    }

    /** The child elements of parent, all or only those with the given name */
    protected ArrayList<Element> childElements(Element parent, String name)
    {
        ArrayList<Element> elements = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            // Only direct element children count, so text and comment nodes are skipped.
            if (node instanceof Element && (name == null || name.equals(node.getNodeName()))) {
                elements.add((Element) node);
            }
        }
        return elements;
    }
}
