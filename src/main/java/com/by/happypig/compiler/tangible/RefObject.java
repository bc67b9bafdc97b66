package com.by.happypig.compiler.tangible;

/**
 * An out parameter: the callee writes its result into argValue.
 */
public final class RefObject<T>
{
	public T argValue;

	public RefObject(T refArg)
	{
		argValue = refArg;
	}
}
