/*
 * Mutable holder for paging and filter values: offset, limit, min and max id, form type, task type
 * and an empty flag. It has only plain getters and setters and no validation, so any value a
 * caller sets is returned unchanged.
 */
package com.example.oa.diary;

public class VarComb {
	private int offset;
	private int limit;
	private int minid;
	private int maxid;
	private int form_type;
	private int task_type;
	private boolean empty;
	
	public VarComb(){
		offset = 0;
		limit = 0;
		minid = 0;
		maxid = 0;
		// Form type defaults to -1 while every other number starts at 0 and empty starts false.
		form_type = -1;
		task_type = 0;
		empty = false;
	}
	
	public int getFormType() {
		return form_type;
	}

	public void setFormType(int form_type) {
		this.form_type = form_type;
	}

	public int getOffSet() {
		return offset;
	}

	public void setOffSet(int offset) {
		this.offset = offset;
	}
	
	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}
	
	public int getMinId() {
		return minid;
	}

	public void setMinId(int minid) {
		this.minid = minid;
	}
	
	public int getMaxId() {
		return maxid;
	}

	public void setMaxId(int maxid) {
		this.maxid = maxid;
	}
	
	public int getTaskType() {
		return task_type;
	}

	public void setTaskType(int task_type) {
		this.task_type = task_type;
	}
	
	public boolean getEmpty() {
		return empty;
	}

	public void setEmpty(boolean empty) {
		this.empty = empty;
	}
}
