// Stand-in for the outside junk engine SDK's list node (not that SDK): one found junk entry, checked at first.
package com.garbage.pojo;

public class ItemNode<T> {
    public boolean checkStatus = true;
    private final T content;

    public ItemNode(T content) {
        this.content = content;
    }

    public T getContent() {
        return content;
    }

    public void setCheckStatus(boolean checkStatus) {
        this.checkStatus = checkStatus;
    }
}
