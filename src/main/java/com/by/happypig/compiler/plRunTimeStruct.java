package com.by.happypig.compiler;

/**
 * The run state of GlobalMembersPuppyGoLanguage: the pending message, the sensor state, the main
 * and interrupt block pointers, and variables 0 to 99 (variable ids have two decimal digits).
 */
public class plRunTimeStruct
{
	public int pl_RunExcInteMsg;
	public int pl_RunExcStatusPosi;
	public int pl_RunExcStatusIR;
	public int pl_RunExcIPInterrupt = -1;
	public int pl_RunExcIPMain = -1;
	public int[] pl_RUnExcVar = new int[100];
}
