/*
 * Keeps an ordered list of Items, created on the first addItem, and serializes them back to back
 * as an id byte, length bytes and data bytes. An empty frame iterates as empty. toByteArray
 * appends a random notification-id item when none is present, so it changes the frame it
 * serializes.
 */
package com.talrifen.xpush.apns.type;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class FrameData implements Iterable<Item>{


	private List<Item> items;

	public boolean addItem(Item item){
		if(items==null)
			items = new ArrayList<Item>();
		return items.add(item);
	}

	public byte[] toByteArray(){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		boolean hasId = false;
		for(Item item : this){
			if(item.getId() == Item.ID_NOTIFICATION_ID){
				hasId = true;
			}
		}
		if(hasId == false){
			// nextInt(Integer.MAX_VALUE) yields 0 up to MAX_VALUE - 1, never a negative id.
			Item notificationId = Item.notificationId(new Random().nextInt(Integer.MAX_VALUE));
			addItem(notificationId);
		}

		for(Item item : items){
			baos.write(item.getId());
			try{
				baos.write(item.getLength());
				baos.write(item.getData());
			}catch(IOException e){
				e.printStackTrace();
			}
		}

		return baos.toByteArray();
	}

	@Override
	public Iterator<Item> iterator() {
		return items == null ? new ArrayList<Item>().iterator() : items.iterator();
	}
}
