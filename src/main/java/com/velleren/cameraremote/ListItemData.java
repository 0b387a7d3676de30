package com.velleren.cameraremote;

/**
 * Fields left unset keep Java defaults: null Title, 0 Icon and 0 Id.
 */
public class ListItemData {
	public String Title;
	public int Icon;
	public int Id;
	
	public ListItemData() 
	{
	}	
	
	public ListItemData(String title, int icon) 
	{
		Title = title;
		Icon = icon;
	}	
	
	public ListItemData(String title, int icon, int id) 
	{
		Title = title;
		Icon = icon;
		Id = id;
	}
}
