/*
 * Keeps the in-memory contact list together with a list of pinned contact ids, which is persisted
 * through SharePersistent under a fixed key and restored when the singleton is built. setContacts
 * replaces the list and calls update, which moves every pinned contact to index 1. addTop and
 * removeTop change the id list, save it, and then move the contact. newMessage reorders contacts
 * when a message arrives. Index 0 is never a target of these moves; pinned contacts are inserted
 * at index 1 and unpinned ones after the pinned block.
 */
package com.solneto.schoolfamily.user;

import android.content.Context;

import com.solneto.schoolfamily.bean.ContactBean;
import com.norravio.library.util.SharePersistent;

import java.util.ArrayList;

public class ContactUserManager {
private ArrayList<ContactBean> contactList = new ArrayList<ContactBean>();
private ArrayList<String> topIdList = new ArrayList<String>();
private Context context;

private static ContactUserManager instance;
/**
 * Preference key for the saved list of pinned ids.
 */
private final  String CONTACT_USER_TOP_LIST = "contact_user_top_list";

private ContactUserManager(Context context)
{
	this.context = context;
	// Null when nothing has been saved yet, so it is replaced by an empty list below.
	topIdList = SharePersistent.getInstance(context).getArrayList(CONTACT_USER_TOP_LIST);
	if(topIdList == null)
		topIdList = new ArrayList<String>();
}

/**
 * The context from the first call is kept; later calls ignore their argument.
 */
public static ContactUserManager getInstance(Context context)
{
	if(instance == null)
		instance = new ContactUserManager(context);
			
	return instance;
}

public void setContacts(ArrayList<ContactBean>  list)
{
	// The caller's list is kept by reference, so getContacts returns that same object.
	contactList = list;
	update();
}

public void update()
{
	// Each pinned contact is moved to index 1 in turn, so a pinned contact found later ends up
	// above the ones moved before it.
	for(int i = 0; i< contactList.size(); i++)
	{
		ContactBean con = contactList.get(i);
		if(topIdList.contains(con.id))
			changeToTop(contactList,con);
	}
}

public ArrayList<ContactBean> getContacts()
{
	return contactList;
}

public void addTop(ContactBean con)
{
	// Duplicate ids are not stored, and the list is saved only when it changes, but the contact is
	// moved to the top either way.
	if(topIdList.contains(con.id) == false)
	{
		topIdList.add(con.id);
		SharePersistent.getInstance(context).saveArrayList(CONTACT_USER_TOP_LIST, topIdList);
	}
	changeToTop(contactList,con);
}

public void removeTop(ContactBean con)
{
	// Removes the first matching id and saves the list even if the id was not pinned; the id
	// leaves topIdList before changeFromTop reads its size.
	topIdList.remove(con.id);
	SharePersistent.getInstance(context).saveArrayList(CONTACT_USER_TOP_LIST, topIdList);
	changeFromTop(contactList,con);
}

public boolean isTop(ContactBean con)
{
	return topIdList.contains(con.id);
}

/**
 * Does nothing when no contact has this id.
 */
public void newMessage(String id)
{
	ContactBean contact = null;
	int pos = 0;
	for(int i = 0; i< contactList.size(); i++)
	{
		if(contactList.get(i).id.equals(id))
		{
			contact = contactList.get(i);
			pos = i;
			break;
		}
	}
	
	if(contact != null)
	{
		// A pinned contact moves its id to the end of topIdList and the contact itself to index 1.
		if(topIdList.contains(id))
		{
			contactList.remove(pos);
			topIdList.remove(id);
			topIdList.add(id);
			if(contactList.size() <= 1)
				contactList.add(contact);
			else
				contactList.add(1,contact);
		}
		else
		{
			// Unpinned contacts go just after the pinned block. With 2 pinned ids and 5 contacts,
			// the contact is removed and reinserted at index 3; a list too short for that slot
			// (pinned ids of contacts not in it) gets the contact appended.
			if(contactList.size() > topIdList.size() + 1)
			{
				contactList.remove(pos);
				contactList.add(topIdList.size() + 1,contact);
			}
			else
			{
				contactList.remove(pos);
				contactList.add(contact);
			}
		}
	}
}

/**
 * Removes the first entry whose id matches, then inserts the contact at index 1, or appends it
 * when at most one entry remains. Example: [A, B, C] with C pinned becomes [A, B] and then [A, C,
 * B].
 */
private void changeToTop(ArrayList<ContactBean> list, ContactBean con)
{
	for(int i = 0; i< list.size(); i++)
	{
		if(contactList.get(i).id.equals(con.id))
		{
			list.remove(i);
			break;
		}
	}
	if(list.size() <= 1)
		list.add(con);
	else
		list.add(1,con);
}

/**
 * Removes the contact, then reinserts it just after the pinned block at topIdList.size() + 1, or
 * appends it when the list is not longer than the number of pinned ids.
 */
private void changeFromTop(ArrayList<ContactBean> list, ContactBean con)
{
	for(int i = 0; i< list.size(); i++)
	{
		if(contactList.get(i).id.equals(con.id))
		{
			list.remove(i);
			break;
		}
	}
	
	if(contactList.size() > topIdList.size())
		contactList.add(topIdList.size() + 1,con);
	else
		contactList.add(con);
}
}
