/*
 * Parses XML streams of operator settings, form definitions, account data and PIN data into
 * Bundles, lists and Form objects using XmlPullParser. Each public parse method builds its own
 * namespace-aware parser, walks the stream once and closes it in a finally block. The two operator
 * methods hand each accepted Operator element to a field reader and use skipElement to pass over
 * rejected ones. Failures are swallowed: parseApnTable returns whatever it collected, while the
 * other parse methods return null. Every parse method is static, so the shared instance carries no
 * state.
 */
package com.talratec.android.tracker.utils;

import android.os.Bundle;

import com.talratec.android.tracker.forms.Form;
import com.talratec.android.tracker.forms.FormField;
import com.talratec.android.tracker.forms.FormFieldItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import static org.xmlpull.v1.XmlPullParser.END_DOCUMENT;
import static org.xmlpull.v1.XmlPullParser.START_TAG;

public final class XmlConfigParser {
    /**
     * Created lazily; only getInstance writes it.
     */
    private static XmlConfigParser sharedInstance;

    private XmlConfigParser() {
    }

    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static XmlConfigParser getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new XmlConfigParser();
        }
        return sharedInstance;
    }

    /**
     * Builds a map of accepted operators keyed "CountryCode+NetworkCode", so an operator with
     * CountryCode 262 and NetworkCode 01 is stored under "262+01". A missing code appears as
     * "null" in the key, and a later operator with the same key replaces the earlier one.
     */
    public static Hashtable<String, Bundle> parseApnTable(InputStream stream) {
        Hashtable<String, Bundle> apnTable = new Hashtable<>();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser pullParser = factory.newPullParser();
            // Decodes the input as ISO-8859-1, whereas the other parse methods use UTF-8.
            pullParser.setInput(stream, "ISO-8859-1");
            // nextTag skips whitespace and stops at the next start or end tag. The loop therefore
            // first enters the root, then visits its children. Tags other than Operator are
            // entered rather than skipped, and the first end tag reached here stops the whole
            // parse. Non-whitespace text between elements makes nextTag throw.
            while (pullParser.nextTag() == START_TAG) {
                if (pullParser.getName().equalsIgnoreCase("Operator")) {
                    String type = pullParser.getAttributeValue(null, "type");
                    // Accepts an operator whose type is INTERNET in any case, or one with no
                    // attributes at all. An operator that has other attributes but no type is
                    // skipped.
                    if ((type != null &&
                            type.equalsIgnoreCase("INTERNET")) ||
                            pullParser.getAttributeCount() <= 0) {
                        Bundle operator = null;
                        // A failure inside one operator drops only that entry. The outer loop then
                        // carries on from wherever the parser stopped.
                        try {
                            operator = readApnFields(pullParser);
                        } catch (Exception exc) {
                            operator = null;
                        }
                        if (operator != null) {
                            apnTable.put(operator.getString("CountryCode") + "+" + operator.getString("NetworkCode"), operator);
                        }
                    } else {
                        // The parser is still on the Operator start tag, which is the position
                        // skipElement requires.
                        skipElement(pullParser);
                    }
                }
            }
        } catch (Throwable e2) {
        } finally {
            // Closes the stream on every path and ignores close errors.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e3) {
                }
            }
        }
        return apnTable;
    }

    /**
     * Follows the same walk as parseApnTable, but reads UTF-8 and a wider field set. It keeps
     * every accepted operator in document order, including duplicates. On failure it returns null
     * rather than a partial list.
     */
    public static ArrayList<Bundle> parseApnList(InputStream stream) {
        ArrayList<Bundle> operList = new ArrayList<>();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser pullParser = factory.newPullParser();
            pullParser.setInput(stream, "UTF-8");
            while (pullParser.nextTag() == START_TAG) {
                if (pullParser.getName().equalsIgnoreCase("Operator")) {
                    String type = pullParser.getAttributeValue(null, "type");
                    if ((type != null &&
                            type.equalsIgnoreCase("INTERNET")) ||
                            pullParser.getAttributeCount() <= 0) {
                        Bundle operator = null;
                        try {
                            operator = readOperatorFields(pullParser);
                        } catch (Exception exc) {
                            operator = null;
                        }
                        if (operator != null) {
                            operList.add(operator);
                        }
                    } else {
                        skipElement(pullParser);
                    }
                }
            }
        } catch (Throwable e2) {
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e3) {
                }
            }
        }
        return operList;
    }

    /**
     * Reads the Operator's child elements up to its end tag and stores each known tag's trimmed
     * text under a fixed key. Tag names match in any case, so <apn> is stored as "APN". Unknown
     * tags are ignored, and a child that contains nested elements makes nextText throw.
     */
    private static Bundle readApnFields(XmlPullParser parser) throws XmlPullParserException, IOException {
        Bundle operator = new Bundle();
        while (parser.nextTag() == START_TAG) {
            String fieldName = parser.getName();
            // nextText leaves the parser on the child's end tag. The next nextTag then reaches
            // either the following sibling or the Operator's end tag, which ends the loop.
            String fieldValue = parser.nextText().trim();
            if (fieldName.equalsIgnoreCase("country")) {
                operator.putString("country", fieldValue);
            } else if (fieldName.equalsIgnoreCase("name")) {
                operator.putString("name", fieldValue);
            } else if (fieldName.equalsIgnoreCase("APN")) {
                operator.putString("APN", fieldValue);
            } else if (fieldName.equalsIgnoreCase("username")) {
                operator.putString("username", fieldValue);
            } else if (fieldName.equalsIgnoreCase("password")) {
                operator.putString("password", fieldValue);
            } else if (fieldName.equalsIgnoreCase("ATCMD")) {
                operator.putString("ATCMD", fieldValue);
            } else if (fieldName.equalsIgnoreCase("NetworkCode")) {
                operator.putString("NetworkCode", fieldValue);
            } else if (fieldName.equalsIgnoreCase("CountryCode")) {
                operator.putString("CountryCode", fieldValue);
            }
        }
        return operator;
    }

    /**
     * Same as readApnFields, plus Comment, and the ID tag stored under the key "oid".
     */
    private static Bundle readOperatorFields(XmlPullParser parser) throws XmlPullParserException, IOException {
        Bundle operator = new Bundle();
        while (parser.nextTag() == START_TAG) {
            String fieldName = parser.getName();
            String fieldValue = parser.nextText().trim();
            if (fieldName.equalsIgnoreCase("country")) {
                operator.putString("country", fieldValue);
            } else if (fieldName.equalsIgnoreCase("name")) {
                operator.putString("name", fieldValue);
            } else if (fieldName.equalsIgnoreCase("APN")) {
                operator.putString("APN", fieldValue);
            } else if (fieldName.equalsIgnoreCase("username")) {
                operator.putString("username", fieldValue);
            } else if (fieldName.equalsIgnoreCase("password")) {
                operator.putString("password", fieldValue);
            } else if (fieldName.equalsIgnoreCase("ATCMD")) {
                operator.putString("ATCMD", fieldValue);
            } else if (fieldName.equalsIgnoreCase("NetworkCode")) {
                operator.putString("NetworkCode", fieldValue);
            } else if (fieldName.equalsIgnoreCase("CountryCode")) {
                operator.putString("CountryCode", fieldValue);
            } else if (fieldName.equalsIgnoreCase("Comment")) {
                operator.putString("Comment", fieldValue);
            } else if (fieldName.equalsIgnoreCase("ID")) {
                operator.putString("oid", fieldValue);
            }
        }
        return operator;
    }

    /**
     * Must start with the parser on a start tag. Each start tag adds one to the depth and each end
     * tag removes one, so <a><b/></a> goes 1, 2, 1, 0 and stops on </a>. It returns early if the
     * document ends first.
     */
    private static void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == END_DOCUMENT) {
                return;
            }
        }
    }

    /**
     * Works like next() but passes over whitespace-only text. Unlike nextTag, it returns real text
     * or any other event without throwing, which lets the form loops stop on them.
     */
    private static int nextSkippingWhitespace(XmlPullParser parser) throws XmlPullParserException, IOException {
        int event = parser.next();
        while (event == XmlPullParser.TEXT && parser.isWhitespace()) {
            event = parser.next();
        }
        return event;
    }

    /**
     * Scans the whole document and reads every form element into the same Form: the lang
     * attribute, the id, title and modified children, and fields nested exactly two layout boxes
     * deep (form, box, box, field). Fields at any other depth are not read. Any exception,
     * including a non-integer id or numeric attribute, makes the method return null.
     */
    public static Form parseForm(InputStream stream) {
        Form form = new Form();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(stream, "UTF-8");
            int eventType = parser.getEventType();
            FormField field = null;
            // Events outside form elements are passed over. A later form element updates the same
            // Form and adds its fields to it.
            for (; eventType != END_DOCUMENT; eventType = parser.next()) {
                if (eventType == START_TAG && parser.getName().equalsIgnoreCase("form")) {
                    form.setNote(parser.getAttributeValue(null, "lang"));
                    // Each nested loop runs only while the next non-whitespace event is a start tag:
                    // the first other text or end tag ends that level.
                    for (int formEvent = nextSkippingWhitespace(parser); formEvent == START_TAG; formEvent = nextSkippingWhitespace(parser)) {
                        if (formEvent == START_TAG) {
                            String xmlTAG = parser.getName();
                            // The id text must be an integer; otherwise the whole parse returns
                            // null.
                            if (xmlTAG.equalsIgnoreCase("id")) {
                                form.setStatus(Integer.parseInt(parser.nextText()));
                            } else if (xmlTAG.equalsIgnoreCase("title")) {
                                form.setTitle(parser.nextText());
                            } else if (xmlTAG.equalsIgnoreCase("modified")) {
                                form.setDescription(parser.nextText());
                            } else if (xmlTAG.equalsIgnoreCase("layout_hbox") || xmlTAG.equalsIgnoreCase("layout_vbox")) {
                                for (int boxEvent = nextSkippingWhitespace(parser); boxEvent == START_TAG; boxEvent = nextSkippingWhitespace(parser)) {
                                    if (boxEvent == START_TAG) {
                                        String xmlTAG2 = parser.getName();
                                        if (xmlTAG2.equalsIgnoreCase("layout_hbox") || xmlTAG2.equalsIgnoreCase("layout_vbox")) {
                                            for (int fieldEvent = nextSkippingWhitespace(parser); fieldEvent == START_TAG; fieldEvent = nextSkippingWhitespace(parser)) {
                                                if (fieldEvent == START_TAG) {
                                                    if (parser.getName().equalsIgnoreCase("field")) {
                                                        field = new FormField();
                                                        // Attributes are applied in document order, so a
                                                        // repeated name keeps the last value.
                                                        int len = parser.getAttributeCount();
                                                        for (int i = 0; i < len; i++) {
                                                            String name = parser.getAttributeName(i);
                                                            String value = parser.getAttributeValue(i);
                                                            if (name.equalsIgnoreCase("type")) {
                                                                // Each type name maps to a numeric input code; for
                                                                // example, "date" gives 4. An unrecognised type
                                                                // stores -1.
                                                                int inputType = -1;
                                                                if (value.equalsIgnoreCase("coordinates")) {
                                                                    inputType = 2;
                                                                } else if (value.equalsIgnoreCase("date")) {
                                                                    inputType = 4;
                                                                } else if (value.equalsIgnoreCase("time")) {
                                                                    inputType = 5;
                                                                } else if (value.equalsIgnoreCase("textline")) {
                                                                    inputType = 1;
                                                                } else if (value.equalsIgnoreCase("selecttext")) {
                                                                    inputType = 3;
                                                                } else if (value.equalsIgnoreCase("integer")) {
                                                                    inputType = 6;
                                                                } else if (value.equalsIgnoreCase("checkbox")) {
                                                                    inputType = 7;
                                                                } else if (value.equalsIgnoreCase("textarea")) {
                                                                    inputType = 8;
                                                                } else if (value.equalsIgnoreCase("selectnumber")) {
                                                                    inputType = 9;
                                                                } else if (value.equalsIgnoreCase("line") || value.equalsIgnoreCase("geom")) {
                                                                    inputType = 10;
                                                                    form.markCompleted();
                                                                }
                                                                field.setInputType(inputType);
                                                            } else if (name.equalsIgnoreCase("required")) {
                                                                // A value other than true or false, in any case,
                                                                // leaves the required flag unchanged.
                                                                if (value.equalsIgnoreCase("true")) {
                                                                    field.setRequired(true);
                                                                } else if (value.equalsIgnoreCase("false")) {
                                                                    field.setRequired(false);
                                                                }
                                                            } else if (name.equalsIgnoreCase("maxlength")) {
                                                                // Numeric attributes go through Integer.parseInt, so
                                                                // a non-integer value makes the whole parse return
                                                                // null.
                                                                field.setPrecision(Integer.parseInt(value));
                                                            } else if (name.equalsIgnoreCase("ifset")) {
                                                                field.setName(value);
                                                            } else if (name.equalsIgnoreCase("minvalue")) {
                                                                field.setMinLength(Integer.parseInt(value));
                                                            } else if (name.equalsIgnoreCase("maxvalue")) {
                                                                field.setMaxValue(Integer.parseInt(value));
                                                            } else if (name.equalsIgnoreCase("rows")) {
                                                                field.setStep(Integer.parseInt(value));
                                                            } else if (name.equalsIgnoreCase("predictive")) {
                                                                field.setPlaceholder(value);
                                                            } else if (name.equalsIgnoreCase("special")) {
                                                                field.setEditMode(value);
                                                            }
                                                        }
                                                        // Reads the field's children up to its end tag. Each
                                                        // branch consumes its child fully, so the next call
                                                        // lands on the following sibling.
                                                        for (int childEvent = nextSkippingWhitespace(parser); childEvent == START_TAG; childEvent = nextSkippingWhitespace(parser)) {
                                                            if (childEvent == START_TAG) {
                                                                String tag = parser.getName();
                                                                if (tag.equalsIgnoreCase("name")) {
                                                                    field.setLabel(parser.nextText());
                                                                } else if (tag.equalsIgnoreCase("icon_id")) {
                                                                    // The icon text is read only to move past the
                                                                    // element; the element's presence is what hides the
                                                                    // field.
                                                                    parser.nextText();
                                                                    field.hide();
                                                                } else if (tag.equalsIgnoreCase("label")) {
                                                                    field.setValue(parser.nextText());
                                                                } else if (tag.equalsIgnoreCase("description")) {
                                                                    field.setHint(parser.nextText());
                                                                } else if (tag.equalsIgnoreCase("default")) {
                                                                    field.setDefaultValue(parser.nextText());
                                                                } else if (tag.equalsIgnoreCase("item")) {
                                                                    // An item takes its value and label from child
                                                                    // elements and is added with false. The nested field
                                                                    // elements handled below are added with true.
                                                                    FormFieldItem item = new FormFieldItem();
                                                                    for (int itemEvent = nextSkippingWhitespace(parser); itemEvent == START_TAG; itemEvent = nextSkippingWhitespace(parser)) {
                                                                        if (itemEvent == START_TAG) {
                                                                            String itemTag = parser.getName();
                                                                            if (itemTag.equalsIgnoreCase("value")) {
                                                                                item.setValue(parser.nextText());
                                                                            } else if (itemTag.equalsIgnoreCase("label")) {
                                                                                item.setLabel(parser.nextText());
                                                                            }
                                                                        }
                                                                    }
                                                                    field.addItem(item, false);
                                                                } else if (tag.equalsIgnoreCase("field")) {
                                                                    // A nested field element becomes an item, not a
                                                                    // field. A textline type selects it, and maxlength
                                                                    // gives its position.
                                                                    FormFieldItem item = new FormFieldItem();
                                                                    int itemAttrCount = parser.getAttributeCount();
                                                                    for (int i = 0; i < itemAttrCount; i++) {
                                                                        String name = parser.getAttributeName(i);
                                                                        String value = parser.getAttributeValue(i);
                                                                        if (name.equalsIgnoreCase("type")) {
                                                                            if (value.equalsIgnoreCase("textline")) {
                                                                                item.select();
                                                                            }
                                                                        } else if (name.equalsIgnoreCase("maxlength")) {
                                                                            item.setPosition(Integer.parseInt(value));
                                                                        }
                                                                    }
                                                                    for (int itemEvent = nextSkippingWhitespace(parser); itemEvent == START_TAG; itemEvent = nextSkippingWhitespace(parser)) {
                                                                        if (itemEvent == START_TAG) {
                                                                            String itemTag = parser.getName();
                                                                            if (itemTag.equalsIgnoreCase("label")) {
                                                                                item.setLabel(parser.nextText());
                                                                            } else if (itemTag.equalsIgnoreCase("value")) {
                                                                                item.setValue(parser.nextText());
                                                                            }
                                                                        }
                                                                    }
                                                                    field.addItem(item, true);
                                                                }
                                                            }
                                                        }
                                                    }
                                                    // field is cleared once added, so a non-field start
                                                    // tag at this level adds nothing.
                                                    if (field != null) {
                                                        form.addField(field);
                                                        field = null;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable e2) {
            // Discards the partly built form whenever anything fails, from malformed XML to a bad
            // number.
            return null;
        } finally {
            // Closes the stream on every path and ignores close errors.
            try {
                stream.close();
            } catch (IOException e3) {
            }
        }
        return form;
    }

    /**
     * Collects the text of known account tags found anywhere in the document, at any depth, into a
     * Bundle keyed by tag name. Names match case-sensitively, and a repeated tag keeps its last
     * value.
     */
    public static Bundle parseAccountInfo(InputStream stream) {
        Bundle account = new Bundle();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser pullParser = factory.newPullParser();
            pullParser.setInput(stream, "UTF-8");
            int eventType = pullParser.getEventType();
            // 1 and 2 are XmlPullParser's END_DOCUMENT and START_TAG event codes.
            while (eventType != 1) {
                if (eventType == 2) {
                    String tag = pullParser.getName();
                    if (tag.equals("tsimid") || tag.equals("aserviceid") || tag.equals("inum") ||
                            tag.equals("onum") || tag.equals("prepayed") || tag.equals("blocked") ||
                            tag.equals("balance") || tag.equals("curr") || tag.equals("type") || tag.equals("text")) {
                        // nextText leaves the parser on this tag's end tag, and next() below moves
                        // on from there. A matched tag that holds child elements makes nextText
                        // throw, so the method returns null.
                        account.putString(tag, pullParser.nextText());
                    }
                }
                eventType = pullParser.next();
            }
        } catch (Throwable e2) {
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e3) {
                }
            }
        }
        return account;
    }

    /**
     * Follows the same walk as parseAccountInfo for PIN tags. Only status matches in any case, and
     * it is stored under the tag name as written, so <STATUS> lands under "STATUS".
     */
    public static Bundle parsePinInfo(InputStream stream) {
        Bundle pinCode = new Bundle();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser pullParser = factory.newPullParser();
            pullParser.setInput(stream, "UTF-8");
            int eventType = pullParser.getEventType();
            while (eventType != 1) {
                if (eventType == 2) {
                    String tag = pullParser.getName();
                    if (tag.equals("inum") || tag.equals("enum") || tag.equals("pin") ||
                            tag.equalsIgnoreCase("status") ||
                            tag.equals("type") || tag.equals("text")) {
                        pinCode.putString(tag, pullParser.nextText());
                    }
                }
                eventType = pullParser.next();
            }
        } catch (Throwable e2) {
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e3) {
                }
            }
        }
        return pinCode;
    }
}
