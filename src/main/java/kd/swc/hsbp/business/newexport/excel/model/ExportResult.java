/*
 * Collects the outcome of an export in thread-safe containers: an AtomicInteger counter that
 * callers bump or reset, and a CopyOnWriteArrayList of messages that generateMessage joins into
 * one string bounded by a length.
 */
package kd.swc.hsbp.business.newexport.excel.model;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * description: 导出结果
 */
public class ExportResult {

    private AtomicInteger dealNum;

    private CopyOnWriteArrayList<String> messageList;

    /**
     * The Integer is unboxed here, so a null argument throws NullPointerException.
     */
    public ExportResult(Integer dealNum) {
        this.dealNum = new AtomicInteger(dealNum);
        messageList = new CopyOnWriteArrayList<>();
    }

    public void reset(int num) {
        this.dealNum.set(num);
    }

    public int dealNum() {
        return this.dealNum.intValue();
    }

    public String generateMessage(int length) {
        StringBuilder query = new StringBuilder();
        for (String msg : messageList) {
            query.append(msg);
            if (query.length() > length) {
                // Once the joined text passes the limit it is cut to length - 1 characters. With
                // limit 5 and messages "abc" and "defg", the text grows to "abcdefg" and is
                // returned as "abcd". Text that never exceeds the limit is returned whole.
                query.delete(length - 1, query.length());
                return query.toString();
            }
        }
        return query.toString();
    }

    public int incrementAndGet() {
        return this.dealNum.incrementAndGet();
    }

    public void addMessage(String message) {
        this.messageList.add(message);
    }

    public AtomicInteger getDealNum() {
        return dealNum;
    }

    public void setDealNum(AtomicInteger dealNum) {
        this.dealNum = dealNum;
    }

    public CopyOnWriteArrayList<String> getMessageList() {
        return messageList;
    }

    public void setMessageList(CopyOnWriteArrayList<String> messageList) {
        this.messageList = messageList;
    }
}
