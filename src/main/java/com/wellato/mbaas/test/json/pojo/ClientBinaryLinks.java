/*
 * Groups a ClientBinarySelf and a Content link object, both read and replaced through plain
 * accessors and null until set.
 */
package com.wellato.mbaas.test.json.pojo;

public class ClientBinaryLinks {

    private ClientBinarySelf self;
    private Content content;

    public ClientBinarySelf getSelf() {
        return self;
    }

    public void setSelf(ClientBinarySelf self) {
        this.self = self;
    }

    public Content getContent() {
        return content;
    }

    public void setContent(Content content) {
        this.content = content;
    }
}
