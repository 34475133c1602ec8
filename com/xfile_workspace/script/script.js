// 签名脚本：签名时把印章图片放入签名域的签章图片控件（签名域名加 _签章）
// 设计模板时 SignJSDispose 填入 fileBase、MyNameSpace、signblocks；填写前再填入 dataBase、fileDateBase
XDocument.DOM.setProperty("SelectionNamespaces", 'xmlns:my="${MyNameSpace}" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"');

// 表单的签名域
var signBlocks = new Array(${signblocks});
// 设计时的印章目录
var fileBase = "${fileBase}";
// 表单数据目录，已签签名域的印章保存在其下以签名域命名的目录中
var dataBase = "${dataBase}";
// 填写时的印章目录
var fileDateBase = "${fileDateBase}";

// 印章文件：先找数据目录中该签名域的，再找填写时的，最后找设计时的
function getStampFile(block, name)
{
	var fso = new ActiveXObject("Scripting.FileSystemObject");
	var paths = new Array(dataBase + "/" + block + "/" + name, fileDateBase + "/" + name, fileBase + "/" + name);
	for (var i = 0; i < paths.length; i++)
	{
		if (fso.FileExists(paths[i]))
			return paths[i];
	}
	return null;
}

// 文件内容的 base64 编码，即图片控件的值
function readBase64(path)
{
	var stream = new ActiveXObject("ADODB.Stream");
	stream.Type = 1;
	stream.Open();
	stream.LoadFromFile(path);
	var node = new ActiveXObject("Msxml2.DOMDocument").createElement("stamp");
	node.dataType = "bin.base64";
	node.nodeTypedValue = stream.Read();
	stream.Close();
	return node.text;
}

// 把印章放入签名域的签章图片控件
function setStamp(block, name)
{
	var node = XDocument.DOM.selectSingleNode("//my:" + block + "_签章");
	var file = getStampFile(block, name);
	if (node == null || file == null)
		return;
	if (node.getAttribute("xsi:nil") != null)
		node.removeAttribute("xsi:nil");
	node.text = readBase64(file);
}

// 签名：先放入有效印章，再对签名域签名
function XDocument::OnSign(eventObj)
{
	var block = eventObj.SignedDataBlock;
	for (var i = 0; i < signBlocks.length; i++)
	{
		if (signBlocks[i] == block.Name)
			setStamp(block.Name, "有效.gif");
	}
	block.Signatures.Create().Sign();
	eventObj.ReturnStatus = true;
}
