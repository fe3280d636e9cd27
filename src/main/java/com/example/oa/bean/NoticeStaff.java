/*
 * Androrm model for one staff member who can receive notices, with department, role, contact
 * details and a name initial. Getters return the field objects themselves, while setters store
 * plain values. setName is the only setter with a side effect: it derives the initial from the
 * name with PinYinUtil, so initial matches name only when names are written through setName.
 */
package com.example.oa.bean;

import com.example.oa.util.PinYinUtil;
import com.orm.androrm.Model;
import com.orm.androrm.field.CharField;
import com.orm.androrm.field.IntegerField;

public class NoticeStaff extends Model{
	public IntegerField depmId = new IntegerField(); //部门ID
	public IntegerField staffId = new IntegerField(); //员工ID
	public IntegerField role = new IntegerField(); // 员工在部门中的角色
	public CharField name = new CharField(); // 通知接收人姓名
	public CharField account = new CharField(); // 帐号
	public CharField mobile = new CharField(); // 手机号码
	public CharField portraitUrl = new CharField(); // 人物头像URL
	public CharField positionName = new CharField(); // 职位名称,可能为多个逗号分隔，全部统一为字符串
	public CharField depmName = new CharField(); // 部门名称
	public CharField tencentQQ = new CharField(); // QQ
	public CharField email = new CharField(); // 邮箱
	/**
	 * Built with the argument 6, unlike the other fields; it is filled from setName or setInitial.
	 */
	public CharField initial = new CharField(6);

	public IntegerField getDepmId() {
		return depmId;
	}
	public void setDepmId(Integer depmId) {
		this.depmId.set(depmId);
	}
	public IntegerField getStaffId() {
		return staffId;
	}
	public void setStaffId(Integer staffId) {
		this.staffId.set(staffId);
	}
	
	public IntegerField getRole() {
		return role;
	}
	public void setRole(int role) {
		this.role.set(role);
	}
	
	public CharField getName() {
		return name;
	}
	/**
	 * The initial is computed and stored before the name, so if getFirstSpell throws, neither
	 * column changes; writing name.set directly skips this step and leaves initial stale.
	 */
	public void setName(String name) {
		this.setInitial(PinYinUtil.getFirstSpell(name));
		this.name.set(name);
	}
	
	public CharField getAccount() {
		return account;
	}
	public CharField getMobile() {
		return mobile;
	}
	public CharField getPortraitUrl() {
		return portraitUrl;
	}
	public CharField getPositionName() {
		return positionName;
	}
	public CharField getDepmName() {
		return depmName;
	}
	public CharField getTencentQQ() {
		return tencentQQ;
	}
	public CharField getEmail() {
		return email;
	}
	public CharField getInitial() {
		return initial;
	}

	public void setAccount(String account) {
		this.account.set(account);
	}
	public void setMobile(String mobile) {
		this.mobile.set(mobile);
	}
	public void setPortraitUrl(String portraitUrl) {
		this.portraitUrl.set(portraitUrl);
	}
	public void setPositionName(String positionName) {
		this.positionName.set(positionName);
	}
	public void setDepmName(String depmName) {
		this.depmName.set(depmName);
	}
	
	public void setTencentQQ(String tencentQQ) {
		this.tencentQQ.set(tencentQQ);
	}
	public void setEmail(String email) {
		this.email.set(email);
	}
	/**
	 * Setting this directly can leave initial out of step with name until setName is called again.
	 */
	public void setInitial(String initial) {
		this.initial.set(initial);
	}


}
