//${cut}
// 表单内字段关系：${fieldname} 所列字段改变后重算目标字段
function ${fieldname}::OnAfterChange(oEvent)
{
	if (oEvent.IsUndoRedo || oEvent.Operation == "Delete")
		return;
	var strChangedNode = oEvent.Source.nodeName;
	if (strChangedNode == "#text")
		strChangedNode = oEvent.Source.parentNode.nodeName;
	if (${strChangedNode})
		return;
	var xmlDom = XDocument.DOM;
	// 本行（重复组的当前行）内的关系
	var objectList1 = new Array(${number1});
	${setObjectList1}
	var objectList3 = new Array(${number3});
	var objectList4 = new Array(${number3});
	${setObjectList3}
	${setObjectList4}
	${setRoundedValue}
	// 整个表单上的关系
	var objectList1_2 = new Array(${number1_2});
	${setObjectList1_2}
	var objectList2_2 = new Array(${number2_2});
	${setObjectList2_2}
	var objectList3_2 = new Array(${number3_2});
	var objectList4_2 = new Array(${number3_2});
	${setObjectList3_2}
	${setObjectList4_2}
	${setRoundedValue_2}
}

