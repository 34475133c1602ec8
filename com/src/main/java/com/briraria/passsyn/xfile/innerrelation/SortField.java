package com.briraria.passsyn.xfile.innerrelation;

/**
 * 此类用于描述InfoPath中字段的分类
 * （分为 必带有一个驱动点的次域（或次次域）的次域的次域，(或者叶子结点)用于内涵字段关联的左字段） dbmsf 中的sf<br> 
 *        
 * 必带有一个驱动点的次域（或次次域）的次域，用于定性字段关联的左字段）dbmsf 中的 sef<br>
 *        
 *         正偶次域  jis  相对于其它的次域来说，不带在一起却相同的次域       j<br>
 *        
 *         可供外连接  is   可以通过一次汉明距离的取值，来得到一个次域时        i<br>
 */
public class SortField {

}
