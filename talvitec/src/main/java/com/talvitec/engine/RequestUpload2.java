package com.talvitec.engine;

import com.talvitec.model.core2.Document;

/**
 * Runs the same exchange as RequestSyntaxCheck, only under a different request name.
 */
public class RequestUpload2 extends RequestSyntaxCheck {
    protected String getRequest() { return "newXMLSystem2"; }

    /**
     * @param document The document to upload.
     */
    public RequestUpload2(Document document) { super(document); }
}
