/* Stand-in for the platform's print template metadata: a PrintMetadata document, kept in the form design table. */
package kd.bos.metadata.form;

import org.w3c.dom.Document;

import kd.bos.metadata.AbstractMetadata;

public class PrintMetadata extends AbstractMetadata {

    public PrintMetadata(Document doc) {
        super(doc);
    }
}
