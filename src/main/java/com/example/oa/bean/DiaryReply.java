/*
 * Androrm model for one reply to a diary: d_id holds the diary's id, reply_id holds the reply's
 * own id, and the reply text, replier name and reply time are strings. Each accessor forwards to
 * its field object, and reply_time is stored as text, so any ordering by time depends on its
 * format.
 */
package com.example.oa.bean;

import com.orm.androrm.Model;
import com.orm.androrm.field.CharField;
import com.orm.androrm.field.IntegerField;

//日志回复
public class DiaryReply extends Model{

	public IntegerField d_id = new IntegerField();//日志ID
	public CharField reply = new CharField();//回复内容
	public CharField replier = new CharField();//回复人姓名
	public CharField reply_time = new CharField();//回复时间
	public IntegerField reply_id = new IntegerField();//回复ID号

	public int getDiaryId() {
		return d_id.get();
	}
	
	public void setDiaryId(int d_id) {
		this.d_id.set(d_id);
	}
	
	public String getReply() {
		return reply.get();
	}
	
	public void setReply(String reply) {
		this.reply.set(reply);
	}
	
	public String getReplier() {
		return replier.get();
	}
	
	public void setReplier(String replier) {
		this.replier.set(replier);
	}
	
	public String getReplyTime() {
		return reply_time.get();
	}
	
	public void setReplyTime(String reply_time) {
		this.reply_time.set(reply_time);
	}

	public void setReplyId(int reply_id) {
		this.reply_id.set(reply_id);
	}
	
	public int getReplyId() {
		return this.reply_id.get();
	}
}
