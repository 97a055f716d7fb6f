/*
 * Reads XML of nested group and label elements from a stream into consultation models and reshapes
 * them for display. parseGroups builds a flat list in which each group carries its label texts as
 * responses. parseGroupTree uses the parser's depth and a stack of open groups to hang subgroups
 * and labels under their enclosing group, and returns the top-level groups. flattenChildren turns
 * a list of such tree groups into one row per group. Both parsers close the given stream.
 */
package cn.xiaoneng.util;

import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

import cn.xiaoneng.model.ConsultGroup;
import cn.xiaoneng.model.ConsultLabel;
import cn.xiaoneng.model.ConsultTypeGroup;
import cn.xiaoneng.model.LabelResponse;

public class XmlGroupParser {
	
	/**
	 * 读取xml内容，解析到分组对象集合，并返回列表
	 * @param inputStream
	 *            输入流
	 * @param topNodeOfXml
	 *            xml中的顶级节点名称
	 * @return ArrayList<ConsultGroup> 分组对象集合列表
	 */
	public static ArrayList<ConsultGroup> parseGroups(InputStream inputStream, String topNodeOfXml) {
		
			Logger.log("XmlUtil # readFastReplyToList # inputStream: " + inputStream +
					"; topNodeOfXml: " + topNodeOfXml);	
		
			XmlPullParser parser = null;
			ArrayList<ConsultGroup> groupList = null;
			ArrayList<LabelResponse> responseList = null;
			
			// A missing stream or top node name gives null, whereas a readable document with no
			// groups gives an empty list.
			if (inputStream == null || topNodeOfXml == null || "".equals(topNodeOfXml)) {
					return groupList;
			}
			
           parser = Xml.newPullParser();
		   groupList = new ArrayList<ConsultGroup>();
			
			try {
				parser.setInput(inputStream, "UTF-8");
				
				int eventType = parser.getEventType();
				
				ConsultGroup consultGroup = null;
				
				while (eventType != XmlPullParser.END_DOCUMENT) {
					
					switch (eventType) {
					
					case XmlPullParser.START_DOCUMENT:

						break;
		
					case XmlPullParser.START_TAG:
						// Only group and label tags are used, matched ignoring case; the top node
						// itself (matched exactly) and any other tag are skipped.
						String name = parser.getName();
						//排除verson及root的干扰数据
						if ( !topNodeOfXml.equals(name)) {
							
							//如果当前的tag必须注意：这里必须具备嵌套结构 ，XML标签必须嵌套使用，这里必须要一层一层的嵌套使用
							if ("group".equalsIgnoreCase(name)) {
								
								consultGroup = new ConsultGroup();
								
								consultGroup.setGroupId(parser.getAttributeValue(null, "id"));
								consultGroup.setGroupName(parser.getAttributeValue(null, "name"));
								
							} else if (consultGroup != null &&
									"label".equalsIgnoreCase(name)) {
								
								// responseList is shared by all labels of the current group and
								// handed to it whole after each label; a label met before any
								// group is ignored.
								if (responseList == null) {
									responseList = new ArrayList<LabelResponse>();
								}
								
								LabelResponse responseItem = new LabelResponse();

								responseItem.setLabelId(parser.getAttributeValue(null, "id"));

								// nextText reads the label's text and leaves the parser on the
								// label's end tag, so the following next call moves past it and
								// the END_TAG case never sees that tag.
								responseItem.setResponse(parser.nextText().toString());
	
								responseList.add(responseItem);			
								consultGroup.setResponses(responseList);
								
								//设置团类型数目
								int typeNum = responseList.size();
								// The response count is the number of labels so far. After the third
								// label it is "3".
								consultGroup.setResponseCount(String.valueOf(typeNum));
							}
								
						}
						break;
					case XmlPullParser.END_TAG:
								// Since label end tags are consumed by nextText, in plain
								// group-then-label input the next end tag seen is the group's, so
								// a group is added when it closes and only if it had a label;
								// clearing responseList gives the next group its own list.
								if (responseList != null) {
									//输出团内容
									groupList.add(consultGroup);
									//每输出一个状态包，就需置空一次子分组集合对象，以便继承下一个分组对象节点
									responseList = null;
								}		
								
						break;
					}
					
					eventType = parser.next();
					
				}

			} catch (Exception e) {
				
				// Parse errors are only printed, and the groups completed before the error are
				// still returned.
				e.printStackTrace();
				
			} finally {
				// The caller's stream is closed here, also when parsing fails.
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}	
			}
		
			return groupList;
			
	}
	
	/**
	 * 读取xml内容，解析到树图结构分组对象集合
	 * @param inputStream
	 *            输入流
	 * @param topNodeOfXml
	 *            xml中的顶级节点名称
	 * @return ArrayList<ConsultTypeGroup> 分组对象集合列表
	 */
	public static ArrayList<ConsultTypeGroup> parseGroupTree(InputStream inputStream, String topNodeOfXml) {
		
			XmlPullParser parser = null;
			ArrayList<ConsultTypeGroup> groupList = null;
			ArrayList<ConsultTypeGroup> subGroupList_temp = null;
			ArrayList<ConsultLabel> labelList_temp = null;
			ArrayList<ConsultTypeGroup> groupStack = null;
			
			if (inputStream == null || topNodeOfXml == null || "".equals(topNodeOfXml)) {
					return groupList;
			}
			
           parser = Xml.newPullParser();
           // The root element is depth 1 in XmlPullParser, so top-level groups are depth 2;
           // preDepth holds the depth of the last handled start tag and is reset to -1 by end tags
           // and labels.
           int curDepth = -1;
           int preDepth = curDepth;
           
		   groupList = new ArrayList<ConsultTypeGroup>();
		   
		   ConsultTypeGroup parentGroup = null;
		   
		   groupStack = new ArrayList<ConsultTypeGroup>();
		   
			try {
				parser.setInput(inputStream, "UTF-8");
				
				int eventType = parser.getEventType();
				
				ConsultTypeGroup consultGroup = null;
				
				while (eventType != XmlPullParser.END_DOCUMENT) {
					
					switch (eventType) {
					
					case XmlPullParser.START_DOCUMENT:

						break;
		
					case XmlPullParser.START_TAG:
						String name = parser.getName();
						
						curDepth = parser.getDepth();
						
						// 进入新的第二层节点时重置当前分组及分组栈
						if (2 == curDepth) {
							if (consultGroup != null) {
								consultGroup = null;
								parentGroup = null;
							}
							if (!groupStack.isEmpty()) {
								groupStack.clear();
							}
						}
						
						// After any end tag or label this check passes, because preDepth is then
						// -1.
						if (curDepth >= preDepth) {
							//排除verson及root的干扰数据
							if (topNodeOfXml.equalsIgnoreCase(name)) {
								preDepth = curDepth;
							}
							//如果当前的tag必须注意：这里必须具备嵌套结构 ，XML标签必须嵌套使用，这里必须要一层一层的嵌套使用
							else if ("group".equalsIgnoreCase(name)) {
								
								if (curDepth >= 3 && groupStack.size() >= curDepth - 2) {
									// Stack entry i holds the open group of depth i+2, so a group at
									// depth d hangs under entry d-3; the entries from d-2 on are
									// closed groups of its depth or deeper and are dropped. With too
									// few entries a group hangs under the most recently created one.
									groupStack.subList(curDepth - 2, groupStack.size()).clear();
									consultGroup = groupStack.get(curDepth - 3);
								}
								
								ConsultTypeGroup newGroup = new ConsultTypeGroup();
								
								newGroup.setGroupId(parser.getAttributeValue(null, "id"));
								newGroup.setGroupName(parser.getAttributeValue(null, "name"));
								// level stores the XML depth, e.g. 2 for a top-level group and 3
								// for one of its subgroups.
								newGroup.setLevel(parser.getDepth());
								newGroup.setSubGroups(new ArrayList<ConsultTypeGroup>());
								newGroup.setLabels(new ArrayList<ConsultLabel>());
								if (newGroup != null) {
									// Below depth 2, consultGroup is the parent: the stack entry
									// chosen above, or else the group current from the previous
									// tag.
									if (curDepth > 2) {
										subGroupList_temp = consultGroup.getSubGroups();
										subGroupList_temp.add(newGroup);
										consultGroup.setSubGroups(subGroupList_temp);
									}
									if (2 == curDepth) {
										parentGroup = newGroup;
									}
									
									// Pushing the new group after the trimming above keeps the
									// stack as the chain of open groups from the top level down to
									// this one.
									groupStack.add(newGroup);
									preDepth = curDepth;
									consultGroup = newGroup;
								} else {
									preDepth = curDepth;
								}
							} 
							
							else if ("label".equalsIgnoreCase(name)) {
								
								// A label at depth d belongs to the group at depth d-1, which is
								// stack entry d-3; e.g. a label at depth 4 goes to the depth-3
								// subgroup in entry 1.
								if (curDepth >= 3 && !groupStack.isEmpty()) {
									consultGroup = groupStack.get(curDepth-3);
								}
								
								labelList_temp = consultGroup.getLabels();
								
								ConsultLabel consultLabel = new ConsultLabel();

								consultLabel.setLabelId(parser.getAttributeValue(null, "id"));

								consultLabel.setConsult(parser.nextText());
								
								consultLabel.setLevel(curDepth);
		
								labelList_temp.add(consultLabel);			
								
								consultGroup.setLabels(labelList_temp);
								
								// The label's end tag was consumed by nextText and never reaches
								// the END_TAG case, so preDepth is reset here as that case would
								// do.
								preDepth = -1;
							} else {
								preDepth = curDepth;
							}
						}
						
						// Each depth-2 start tag appends parentGroup, which for a group tag is the
						// group just created; its subgroups and labels are filled in later through
						// the same object.
						if (2 == curDepth) {
							groupList.add(parentGroup);
						}
						break;
					case XmlPullParser.END_TAG:			
							// Closing any element lets the next start tag pass the depth check,
							// whether it is a sibling or shallower.
							preDepth = -1;
						break;
					}
						
					eventType = parser.next();
					
				}

			} catch (Exception e) {
				
				e.printStackTrace();
				
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}	
			}
		
			return groupList;
			
	}
	
	/**
	 * 把树具结构的各层次对象所有成员属性值平压成二维数组
	 * @param childrenList 树具结构的各层次子节点成员
	 * @return ArrayList<ArrayList<Object>> 扁平化树结构的各层次子节点成员
	 */
	public static ArrayList<ArrayList<Object>> flattenChildren(ArrayList<? extends Object> childrenList) {
		
		ArrayList<ConsultTypeGroup> subGroupList = null;
		ArrayList<ConsultLabel> categoryList = null;
		ArrayList<ArrayList<Object>> flattenList = null;		
		ConsultTypeGroup consultGroup = null;
		
		// Null or empty input yields null rather than an empty list.
		if (childrenList == null || childrenList.isEmpty()) {
			flattenList = null;
		} else {
			
			flattenList = new ArrayList<ArrayList<Object>>();
			
			ArrayList<Object> temp = new ArrayList<Object>();
			
			for (int i = 0; i < childrenList.size(); i++ ) {
				
				
				// Elements that are not ConsultTypeGroup add no row.
				if (!(childrenList.get(i) instanceof ConsultTypeGroup)) {
					continue;
					
				} else {
				
					consultGroup = (ConsultTypeGroup)childrenList.get(i);
					subGroupList = consultGroup.getSubGroups();
					categoryList = consultGroup.getLabels();
					
					// A group lacking both child lists makes the whole result null, discarding
					// rows already built.
					if (null == subGroupList && null == categoryList) {
						return null;
					}
					
					// Each row lists the group's subgroups first, then its labels; e.g. two
					// subgroups and one label give a row of three with the label last.
					temp = new ArrayList<Object>();
					
					if (!subGroupList.isEmpty()) {
						for (final ConsultTypeGroup group : subGroupList) {
							temp.add(group);
						}
					}
					
					if (!categoryList.isEmpty()) {
						for (final ConsultLabel category : categoryList) {
							temp.add(category);
						}
					}
					
					flattenList.add(temp);
					
				}
			}
			
		}
		
		return flattenList;
	}
}
