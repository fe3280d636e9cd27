/*
 * Androrm model holding one diary entry, combining list-level data such as read and reply state
 * with detail data such as content, sender, recipients and images. Scalar columns use Integer,
 * Double and Char fields with pass-through accessors. Collection-valued data is stored as BLOB
 * bytes that the accessors convert with SerializableInterface, serializing on set and
 * deserializing on get. The two query-time markers are the only state this class fills in itself:
 * the constructor starts both at "0". Flag columns such as is_read, is_mine, is_reply and is_full
 * are plain ints, so callers decide what their values mean.
 */
package com.example.oa.bean;

import com.example.oa.vo.DiaryImageVo;
import com.example.oa.vo.StaffItemVo;
import com.orm.androrm.Model;
import com.orm.androrm.field.BlobField;
import com.orm.androrm.field.CharField;
import com.orm.androrm.field.DoubleField;
import com.orm.androrm.field.IntegerField;
import com.orm.androrm.tovo.SerializableInterface;

import java.util.ArrayList;
import java.util.HashMap;

//日志详细表，日志内容
public class Diary extends Model {

	public IntegerField d_id = new IntegerField(); // 只作主键使用
	public CharField title = new CharField();// 标题

	public IntegerField form_type = new IntegerField();// 日志类型
	public IntegerField reply_num = new IntegerField();// 回复数
	public IntegerField user_id = new IntegerField();// 日志发布人ID
	public CharField reply_time_in_list = new CharField();// 最近回复时间
	public IntegerField is_read = new IntegerField();// 是否已读
	public CharField date = new CharField();// 日期
	public IntegerField is_mine = new IntegerField();// 是否自己
	public CharField post_time = new CharField();// 发布时间
	public IntegerField is_reply = new IntegerField();// 是否已回复
	public DoubleField longitude = new DoubleField(); // 经度
	public DoubleField latitude = new DoubleField(); // 维度
	public CharField address = new CharField(); // 地址
	public CharField content = new CharField(); // 日志内容
	public IntegerField post = new IntegerField(); // 用于存放post返回的d_id
	public CharField reply_time_in_detail = new CharField();// 日志详细中最近回复时间
	public IntegerField is_full = new IntegerField(); // 数据是否完整

	
	// 相当于_Diary_Info_c的数据
	public CharField name = new CharField();
	public CharField head_url = new CharField();
	/**
	 * Holds the serialized bytes of a HashMap<String,String>; read and write it only through
	 * getTagMap and setTagMap so the byte form stays consistent.
	 */
	public BlobField tag_map = new BlobField();
	public IntegerField from_user_id = new IntegerField();
	public CharField from_user_name = new CharField();
	public BlobField diary_image_list = new BlobField();
	public CharField form_url = new CharField();
	public BlobField to_user_id_list = new BlobField();
	public BlobField to_user_name_list = new BlobField();
	/**
	 * Kept alongside the two recipient BLOBs but set on its own, so nothing in this class keeps it
	 * in step with to_user_name_list.
	 */
	public CharField to_user_name_string = new CharField();// 发送对象的名字字符串
	
	//最近回复查询时间标识
	public CharField last_do_time_in_list = new CharField();
	/**
	 * Unlike every other field, this one has no initializer and is created in the constructor, so
	 * it is null until the constructor body reaches that assignment.
	 */
	public CharField last_do_time_in_detail;
	
	/**
	 * Field initializers run before this body, so last_do_time_in_list already exists when its
	 * setter runs, whereas last_do_time_in_detail must be created first; swapping the last two
	 * lines would make setLastDoTimeInDetail throw a NullPointerException. Both markers start as
	 * the string "0".
	 */
	public Diary(){
		this.setLastDoTimeInList("0");
		this.last_do_time_in_detail = new CharField();
		this.setLastDoTimeInDetail("0");
	}
		
	/**
	 * Returns long although the column is an IntegerField; the int value is widened, so a stored
	 * 42 comes back as 42L.
	 */
	public long getDiaryId() {
		return d_id.get();
	}

	public void setDiaryId(int d_id) {
		this.d_id.set(d_id);
	}

	public String getTitle() {
		return title.get();
	}

	public void setTitle(String title) {
		this.title.set(title);
	}

	public int getFormType() {
		return form_type.get();
	}

	public void setFormType(int form_type) {
		this.form_type.set(form_type);
	}

	public int getReplyNum() {
		return reply_num.get();
	}

	public void setReplyNum(int reply_num) {
		this.reply_num.set(reply_num);
	}

	public int getUserId() {
		return user_id.get();
	}

	public void setUserId(int user_id) {
		this.user_id.set(user_id);
	}

	public String getReplyTimeInList() {
		return reply_time_in_list.get();
	}

	public void setReplyTimeInList(String reply_time_in_list) {
		this.reply_time_in_list.set(reply_time_in_list);
	}

	public int getIsRead() {
		return is_read.get();
	}

	public void setIsRead(int is_read) {
		this.is_read.set(is_read);
	}

	public String getDate() {
		return date.get();
	}

	public void setDate(String date) {
		this.date.set(date);
	}

	public int getIsMine() {
		return is_mine.get();
	}

	public void setIsMine(int is_mine) {
		this.is_mine.set(is_mine);
	}

	public String getPostTime() {
		return post_time.get();
	}

	public void setPostTime(String post_time) {
		this.post_time.set(post_time);
	}

	public int getIsReply() {
		return is_reply.get();
	}

	public void setIsReply(int is_reply) {
		this.is_reply.set(is_reply);
	}

	public double getLongitude() {
		return longitude.get();
	}

	public void setLongitude(double longitude) {
		this.longitude.set(longitude);
	}

	public double getLatitude() {
		return latitude.get();
	}

	public void setLatitude(double latitude) {
		this.latitude.set(latitude);
	}

	public String getAddress() {
		return address.get();
	}

	public void setAddress(String address) {
		this.address.set(address);
	}

	public String getContent() {
		return content.get();
	}

	public void setContent(String content) {
		this.content.set(content);
	}

	public int getPost() {
		return post.get();
	}

	public void setPost(int post) {
		this.post.set(post);
	}

	public String getReplyTimeInDetail() {
		return reply_time_in_detail.get();
	}

	public void setReplyTimeInDetail(String reply_time_in_detail) {
		this.reply_time_in_detail.set(reply_time_in_detail);
	}

	public int getIsFull() {
		return is_full.get();
	}

	public void setIsFull(int is_full) {
		this.is_full.set(is_full);
	}

	// 获取姓名
	public String getName() {
		return name.get();
	}

	public void setName(String name) {
		this.name.set(name);
	}
	
	//获取头像url
	public String getHeadUrl() {
		return head_url.get();
	}

	public void setHeadUrl(String url) {
		this.head_url.set(url);
	}

	//获取标记图片对应的map
	@SuppressWarnings("unchecked")
	public HashMap<String,String> getTagMap() {
		// Returns null when no bytes are stored, so callers must check before use. The conversion is
		// unchecked, so entry types are only verified when an entry is read.
		byte[] data = tag_map.get();
		HashMap<String,String> tag_map = null;
		
		if(data!=null){
			tag_map = SerializableInterface.deserialize(data, HashMap.class);
		}
		return tag_map;
	}

	public void setTagMap(HashMap<String,String> tag_map) {
		// Serializes the whole map into bytes at this call, so later changes to the map reach the
		// column only through another setTagMap call.
		byte[] data = SerializableInterface.serialize(tag_map);
		this.tag_map.set(data);
	}
	
	//获取发起人ID
	public int getFromUserId(){
		return from_user_id.get() ;
	}
	
	public void setFromUserId(int from_user_id){
		this.from_user_id.set(from_user_id);
	}
	
	//获取发起人姓名
	public String getFromUserName(){
		return from_user_name.get() ;
	}
	
	public void setFromUserName(String from_user_name){
		this.from_user_name.set(from_user_name);
	}
	
	//获取日志图片
	@SuppressWarnings("unchecked")
	public ArrayList<DiaryImageVo> getDiaryImageList() {
		// A null return means no bytes have been stored, so callers must check it; the cast to
		// ArrayList<DiaryImageVo> is unchecked, so a wrong element type shows up only when an
		// element is used.
		byte[] data = diary_image_list.get();
		ArrayList<DiaryImageVo> image_list = null;
		
		if(data!=null){
			image_list = SerializableInterface.deserialize(data, ArrayList.class);
		}
		return image_list;
	}

	public void setDiaryImageList(ArrayList<DiaryImageVo> image_list) {
		// Stores a byte snapshot of the list; the list itself is not kept, so edits after this
		// call need another setDiaryImageList.
		byte[] data = SerializableInterface.serialize(image_list);
		this.diary_image_list.set(data);
	}
	
	//获取日志表单url
	public String getFormUrl(){
		return this.form_url.get() ;
	}
	
	public void setFormUrl(String form_url){
		this.form_url.set(form_url);
	}
	
	//获取接收人ID列表
	public ArrayList<Integer> getToUserIdList() {
		// A null return means no bytes are stored; element types are not checked on the way out,
		// so each entry is taken as Integer only when read.
		byte[] data = to_user_id_list.get();
		ArrayList<Integer> to_user_id_list = null;
				
		if(data!=null){
			to_user_id_list = SerializableInterface.deserialize(data, ArrayList.class);
		}
		return to_user_id_list;
	}

	public void setToUserIdList(ArrayList<Integer> to_user_id_list) {
		byte[] data = SerializableInterface.serialize(to_user_id_list);
		this.to_user_id_list.set(data);
	}
	
	//获取接收人姓名列表
	public ArrayList<StaffItemVo> getToUserNameList() {
		// Entries are expected to be StaffItemVo objects, but as with the other BLOB getters, null
		// is returned when nothing is stored and the element type is not checked here.
		byte[] data = to_user_name_list.get();
		ArrayList<StaffItemVo> to_user_name_list = null;
						
		if(data!=null){
			to_user_name_list = SerializableInterface.deserialize(data, ArrayList.class);
		}
		return to_user_name_list;
	}

	public void setToUserNameList(ArrayList<StaffItemVo> to_user_name_list) {
		byte[] data = SerializableInterface.serialize(to_user_name_list);
		this.to_user_name_list.set(data);
	}



	public String getToUserNameString(){
		return to_user_name_string.get() ;
	}
	
	public void setToUserNameString(String to_user_name_string){
		this.to_user_name_string.set(to_user_name_string);
	}

	public String getLastDoTimeInList(){
		return last_do_time_in_list.get() ;
	}

	public void setLastDoTimeInList(String last_do_time_in_list){
		this.last_do_time_in_list.set(last_do_time_in_list);
	}

	public String getLastDoTimeInDetail(){
		return last_do_time_in_detail.get() ;
	}

	public void setLastDoTimeInDetail(String last_do_time_in_detail){
		this.last_do_time_in_detail.set(last_do_time_in_detail);
	}

	

}
