package com.briraria.passsyn.xfile;

/**
 * 填充表单的角色
 */
public class Role {
}
