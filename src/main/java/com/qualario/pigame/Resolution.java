package com.qualario.pigame;

//---------------------------------------------------------------

//A texture pack or screen size in pixels.

//---------------------------------------------------------------

public class Resolution
{
	public int Width;
	public int Height;

	public Resolution()
	{
	}

	public Resolution(int width, int height)
	{
		Width = width;
		Height = height;
	}
}
