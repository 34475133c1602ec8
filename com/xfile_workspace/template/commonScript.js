// 表单内字段关系的公共函数

// 节点（或其 XPath）的值；空时为 defaultValue，isNumber 时转成数
function getNodeTypedValue(objNode, defaultValue, isNumber)
{
	if (typeof(objNode) == "string")
		objNode = XDocument.DOM.selectSingleNode(objNode);
	if (objNode == null || objNode.text == "")
		return defaultValue;
	return isNumber ? parseFloat(objNode.text) : objNode.text;
}

// 一组节点的值之和
function sum(objNodes)
{
	var total = 0;
	for (var i = 0; i < objNodes.length; i++)
		total += getNodeTypedValue(objNodes.item(i), 0, true);
	return total;
}

// 把值保留两位小数写入节点
function setRoundedValue(objNode, value)
{
	if (objNode == null)
		return;
	if (isNaN(value) || !isFinite(value))
		value = 0;
	if (objNode.getAttribute("xsi:nil") != null)
		objNode.removeAttribute("xsi:nil");
	objNode.text = Math.round(value * 100) / 100;
}
