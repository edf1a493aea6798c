/*
 * Builds a message for one user and writes it as a single row in message_queue. Callers optionally
 * set the account set and subject, append formatted content pieces, and then call send.
 */
package site.obvoro.common.message.queue;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/** 发给帐套某用户的消息（表 message_queue）：主题及其 HTML 内容，在本服务器内发送 */
public class MessageQueue {
    private final String userCode;
    private String corpNo;
    /**
     * Defaults to empty, so send writes an empty subject when setSubject was never called.
     */
    private String subject = "";
    private final StringBuilder content = new StringBuilder();

    public MessageQueue(String userCode) {
        this.userCode = userCode;
    }

    public void setCorpNo(String corpNo) {
        this.corpNo = corpNo;
    }

    public void setSubject(String format, Object... args) {
        this.subject = String.format(format, args);
    }

    public void append(String format, Object... args) {
        // Pieces are joined with no separator, so any line breaks or HTML tags have to be part of
        // the formats.
        content.append(String.format(format, args));
    }

    /** 将消息放入用户的队列（未指定帐套时为发送者的帐套） */
    public void send(IHandle handle) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "message_queue");
        // A maximum of 0 means no existing rows are loaded, since only one append follows.
        query.setMaximum(0);
        query.open();
        query.append();
        query.setValue("CorpNo_", corpNo == null ? handle.getCorpNo() : corpNo);
        query.setValue("UserCode_", userCode);
        query.setValue("Subject_", subject);
        query.setValue("Content_", content.toString());
        // AppUser_ records the sender from the handle, which is separate from the recipient in
        // UserCode_.
        query.setValue("AppUser_", handle.getUserCode());
        query.setValue("AppDate_", new Datetime());
        query.post();
    }
}
