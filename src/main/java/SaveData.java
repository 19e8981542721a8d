/*
 * Keeps two kinds of progress. One is a best-times table of three places for each of eight levels,
 * packed into a caller's byte array at an offset. The other is a list of players, each a name and
 * one time per level, kept in the record store "p". Each player entry is an Object[] of name and
 * short[], whose extra last slot holds the store record id: positive if unchanged, 0 if never
 * stored, negative once edited. That lets save write only new and changed players and then delete
 * removed ones. handleEvent moves between the load menu, the player list and name entry through
 * mode, with form on the current menu, while insertTime files a finished level's time and moves
 * selectedSlot on.
 */
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class SaveData
{
	private Vector records = new Vector( 4, 2 );
	private Vector deletedRecords;
	/**
	 * Index into records of the current player; during name entry it equals records.size() when a
	 * new player is being named.
	 */
	private int selected;
	public static int slotCount = 8;
	private static int placesPerLevel = 3;
	public int selectedSlot;
	private Menu nameForm;
	public int mode = 0;

	public Menu form;
	public int width, height;

	/**
	 * Per level, times in tenths of a second in ascending order, with 0 for empty places after the
	 * filled ones.
	 */
	private short[][] times;
	private String[][] names;
	/**
	 * Top place filled by the last insertTime, or Integer.MAX_VALUE when none; buildTimeList
	 * highlights from it.
	 */
	private int bestColumn = Integer.MAX_VALUE;
	/**
	 * Text of the name-entry field; this same buffer object is handed to the entry form and is
	 * cleared once a name is accepted.
	 */
	private StringBuffer nameBuffer = new StringBuffer( 8 );
	
	private MenuItem startItem, namesItem, slotsItem;

	/**
	 * saveData may be null, which leaves the tables empty; otherwise it reads, from saveIndex on,
	 * the layout that save writes.
	 */
	public SaveData( byte[] saveData, int saveIndex )
	{
		times = new short[ slotCount ][ placesPerLevel ];
		names = new String[ slotCount ][ placesPerLevel ];
		if( saveData != null )
		{
			selected = saveData[ saveIndex++ ];
			for( int i = 0; i < slotCount; i++ )
			{
				for( int j = 0; j < placesPerLevel; j++ )
				{
					// Big-endian time; a name is read only for a positive time, taken from the
					// first 8 bytes of its 16-byte field.
					times[i][j] = (short)( ((saveData[ saveIndex++ ] & 0xff) << 8 ) | (saveData[ saveIndex++ ] & 0xff) );
					if( times[i][j] > 0 )
					{
						names[i][j] = new String( saveData, saveIndex, 8 ).trim();
					}
					saveIndex += 16;
				}
			}
		}

		RecordStore db = null;
		try
		{
			// Opening without create throws when the store is absent, which leads to the catch and
			// a single default player.
			db = RecordStore.openRecordStore( "p", false );
			int recordsMissing = db.getNumRecords();

			// Record ids start at 1 and can have gaps left by deletes; ids that throw
			// InvalidRecordIDException are skipped, and the loop ends once getNumRecords records
			// have been read.
			for( int i = 1; recordsMissing > 0; i++ )
			{
				try
				{
					byte[] record = db.getRecord( i );
					saveIndex = 0;

					if( record != null )
					{
						// Each record is a 16-byte name, zero-padded and so trimmed, followed by
						// one big-endian short per level.
						String name = new String( record, saveIndex, 16 ).trim();
						saveIndex += 16;
						short[] data = new short[ slotCount + 1 ];
						for( int j = 0; j < slotCount; j++ )
							data[j] = (short)( ((record[ saveIndex++ ] & 0xff) << 8 ) | (record[ saveIndex++ ] & 0xff) );
						// last entry holds the record id in the store
						data[ slotCount ] = (short)i;
						records.addElement( new Object[]{ name, data } );
						recordsMissing--;
					}
				}
				catch( InvalidRecordIDException err ) {}
			}

			db.closeRecordStore();
		}
		catch( RecordStoreException err )
		{
			try
			{
				if( db != null )
					db.closeRecordStore();
			}
			catch( RecordStoreException ex ) {}

			// The default player has id 0, so the next save adds it to the store.
			records.addElement( new Object[]{ GameCanvas.texts[ 27 ], new short[ slotCount + 1 ] } );
		}
	}


	public static final int recordSize()
	{
		// One byte for selected, then 2 time bytes and 16 name bytes for each of the 24 places: 1
		// + 3 * 8 * 18 = 433.
		return 1 + placesPerLevel * slotCount * 18;
	}

	public void save( byte[] saveData, int saveIndex )
	{
		saveData[ saveIndex++ ] = (byte)selected;
		for( int i = 0; i < slotCount; i++ )
		{
			for( int j = 0; j < placesPerLevel; j++ )
			{
				saveData[ saveIndex++ ] = (byte)( (times[i][j] >>> 8) & 0xff );
				saveData[ saveIndex++ ] = (byte)( times[i][j] & 0xff );
				if( names[i][j] != null )
				{
					byte[] nameBytes = names[i][j].getBytes();
					System.arraycopy( nameBytes, 0, saveData, saveIndex, nameBytes.length );
				}
				saveIndex += 16;
			}
		}

		RecordStore db = null;
		try
		{
			// Created if absent, so the first save adds every player whose id is 0.
			db = RecordStore.openRecordStore( "p", true );

			for( int i = 0; i < records.size(); i++ )
			{
				byte[] nameBytes;
				// (8 + 8) * 2 = 32 bytes: 16 for the name and 2 for each of the 8 level times.
				byte[] record = new byte[ (slotCount + 8) << 1 ];
				saveIndex = 0;

				int id = ((short[])((Object[])records.elementAt(i))[1])[ slotCount ];
				String name = (String)( ((Object[])records.elementAt(i))[0] );
				// 0 marks a new record, a negative id a changed one
				if( id <= 0 )
				{
					nameBytes = name.getBytes();
					System.arraycopy( nameBytes, 0, record, saveIndex, nameBytes.length );
					saveIndex += 16;

					short[] data = (short[])((Object[])records.elementAt(i))[1];
					for( int j = 0; j < slotCount; j++ )
					{
						record[ saveIndex++ ] = (byte)( (data[j] >>> 8) & 0xff );
						record[ saveIndex++ ] = (byte)( data[j] & 0xff );
					}

					// The id that addRecord returns is written back, so a later save updates this
					// record instead of adding another.
					if( id < 0 )
						db.setRecord( -id, record, 0, record.length );
					else if( id == 0 )
						data[ slotCount ] = (short)db.addRecord( record, 0, record.length );
				}
			}

			// Deletes run after the writes; an entry with id 0 was never stored and is skipped,
			// and an edited one drops its minus sign first.
			if( deletedRecords != null )
			{
				for( int i = 0; i < deletedRecords.size(); i++ )
				{
					int id = ((short[])deletedRecords.elementAt(i))[ slotCount ];
					if( id != 0 )
					{
						if( id < 0 ) id = -id;
						db.deleteRecord( id );
						System.out.println( "deleted " + id );
					}
				}
				deletedRecords = null;
			}

			db.closeRecordStore();
		}
		catch( RecordStoreException err ) 
		{
			try
			{
				if( db != null )
					db.closeRecordStore(); 
			}
			catch( RecordStoreException ex ) {}
		}
	}

	public Menu buildLoadMenu()
	{
		form = new Menu( width, height, 0 );

		// Three items in order: start, level choice, player choice.
		startItem = form.addItem( 0, GameCanvas.texts[ 34 ] );

		String[] names = new String[ records.size() ];
		for( int i = 0; i < records.size(); i++ )
			names[i] = (String)( ((Object[])records.elementAt(i))[0] );
		String[] slots = levelLabels();
		slotsItem = form.addItem( 0, slots );
		// Starts on the last label, the first level after the used ones.
		selectedSlot = slots.length - 1;
		slotsItem.setOption( selectedSlot );
		
		namesItem = form.addItem( 0, names );
		namesItem.setOption( selected );

		form.wrap = true;
		form.lineSpacing = 15;

		form.layout();
		mode = 0;
		return form;
	}

	/**
	 * Stores newTime as the selected player's time for selectedSlot and marks that record edited.
	 * Then, if newTime beats the third place or that place is empty, it slides newTime into the
	 * table. Worked case: places 100, 200, 0 and newTime 150. Place 0 stays; place 1 takes 150 and
	 * carries 200 on; place 2 is empty and takes 200. The result is 100, 150, 200 with bestColumn
	 * 1. Returns the table menu only when the table changed, else null.
	 */
	public Menu insertTime( int newTime )
	{
		Menu list = null;

		((short[])((Object[])records.elementAt(selected))[1])[ selectedSlot ] = (short)newTime;
		((short[])((Object[])records.elementAt(selected))[1])[ slotCount ] = (short)( -Math.abs( ((short[])((Object[])records.elementAt(selected))[1])[ slotCount ] ) );
		short[] recordList = times[ selectedSlot ];
		String[] nameList = names[ selectedSlot ];

		// A time of 0 or less, or one equal to the third place, leaves the table untouched.
		if( newTime > 0 && ( newTime < recordList[ placesPerLevel - 1 ] || recordList[ placesPerLevel - 1 ] == 0 ) )
		{
			String newName = (String)( ((Object[])records.elementAt(selected))[0] );
			for( int i = 0; i < placesPerLevel; i++ )
			{
				// Each swap carries the displaced time and name down to the next place, which
				// keeps the table sorted.
				if( newTime < recordList[i] || recordList[i] == 0 )
				{
					int oldTime = recordList[i];
					recordList[i] = (short)newTime;
					newTime = oldTime;

					String oldName = nameList[i];
					nameList[i] = newName;
					newName = oldName;

					bestColumn = Math.min( i, bestColumn );
				}
			}

			list = buildTimeList( selectedSlot );
			// Reset so that a later direct call to buildTimeList shows no highlight.
			bestColumn = Integer.MAX_VALUE;
		}

		// Moves on to the next level for the next call, stopping at the last slot.
		if( selectedSlot < slotCount - 1 )
			selectedSlot++;

		return list;
	}

	public Menu buildTimeList( int slot )
	{
		short[] recordList = times[ slot ];
		String[] nameList = names[ slot ];
		// True only when called from insertTime, which sets bestColumn first.
		boolean isNewRecord = ( bestColumn != Integer.MAX_VALUE );
		Menu list = new Menu( width, height, 1 );

		MenuItem item = list.addItem( 1, GameCanvas.texts[ 11 ] + ": " + slot );
		item.style = Menu.STYLE_TITLE;

		String selectedName = (String)( ((Object[])records.elementAt(selected))[0] );

		for( int i = 0; i < placesPerLevel; i++ )
		{
			if( recordList[i] != 0 )
			{
				// Tenths shown as minutes:seconds:tenths; 1234 gives time 123, so the line reads
				// 2:03:4.
				int time = recordList[i] / 10;
				int sec = time % 60;
				item = list.addItem( 1, (time / 60) + ":" + (sec < 10 ? "0" : "") + sec + ":" + (recordList[i] % 10) + " - " + nameList[i] );
				// The new top entry is highlighted, and so are other places held by the current
				// player.
				if( i == bestColumn )
				{
					item.style = isNewRecord ? Menu.STYLE_HIGHLIGHT : Menu.STYLE_PLAIN;
				}
				else if( isNewRecord && nameList[i].equals( selectedName ) )
				{
					item.style = Menu.STYLE_HIGHLIGHT;
				}
			}
			else
				list.addItem( 1, "---" );
		}
		list.topOffset = 26;
		list.lineSpacing = 2;
		list.layout();
		return list;
	}

	/**
	 * Lists a title, one item per named player and a closing item, and switches handleEvent to
	 * mode 1.
	 */
	public Menu buildNameList()
	{
		form = new Menu( width, height, 0 );
		form.addItem( 1, GameCanvas.texts[ 25 ] );
		for( int i = 0; i < records.size(); i++ )
		{
			String name = (String)( ((Object[])records.elementAt(i))[0] );
			if( name != null )
				form.addItem( 0, name );
		}
		form.addItem( 0, GameCanvas.texts[ 21 ] );
		form.topOffset = 19;
		form.lineSpacing = 15;
		form.layout();
		mode = 1;
		return form;
	}

	public int getSelectedSlot()
	{
		return selectedSlot;
	}

	/**
	 * Times 5, 0, 7 followed by zeros give 3.
	 */
	public int countUsedLevels()
	{
		short[] a = (short[])( ((Object[])records.elementAt(selected))[1] );

		// Skips the id entry at the end. The count runs up to the last nonzero level, so empty
		// levels before it are counted too.
		for( int i = a.length-2; i >= 0; i-- )
			if( a[i] != 0 )
				return i+1;
		return 0;
	}

	private String[] levelLabels()
	{
		// One label past the used levels so the next level can be picked, capped at slotCount.
		// Times in levels 0 and 2 give four labels.
		int size = Math.min( countUsedLevels() + 1, slotCount );
		String[] a = new String[ size ];
		for( int i = 0; i < size; i++ )
			a[i] = GameCanvas.texts[ 11 ] + " " + Integer.toString( i );
		return a;
	}

	/**
	 * Modes are 0 for the Load menu, 1 for the name list and 2 for name entry. Only a chosen start
	 * item is returned; every other path returns null.
	 */
	public MenuItem handleEvent( int event, int input )
	{
		// form must already exist, built by buildLoadMenu or buildNameList.
		MenuItem item = form.handleKey( event, input );

		if( mode == 0 )
		{
			if( item == startItem )
				return startItem;
			if( item == namesItem )
			{
				// Finds the player by matching the name, not by the option index.
				String name = ((String[])namesItem.value)[ namesItem.getOption() ];
				for( int i = 0; i < records.size(); i++ )
				{
					if( name.equals( ((Object[])records.elementAt(i))[0] ) )
						selected = i;
				}

				// Reloads the level labels for the newly chosen player and jumps to its next unused
				// level.
				slotsItem.value = levelLabels();
				selectedSlot = ((String[])slotsItem.value).length - 1;
				slotsItem.setOption( selectedSlot );
			}
			else if( item == slotsItem )
				selectedSlot = slotsItem.getOption();
		}
		else if( mode == 1 )
		{
			if( item != null )
			{
				// An item that matches no player, as the closing item does, leaves selected at
				// records.size(), which mode 2 treats as a new player; a matched name is put into
				// the buffer for editing.
				selected = -1;
				for( int i = 0; i < records.size(); i++ )
				{
					if( item.value.equals( ((Object[])records.elementAt(i))[0] ) )
					{
						selected = i;
						break;
					}
				}
				if( selected < 0 )
				{
					selected = records.size();
				}
				else
					nameBuffer.insert( 0, item.value );

				// The entry form is built once and reused until a name is accepted.
				if( nameForm == null )
				{
					nameForm = new Menu( width, height, 0 );
					nameForm.addItem( 1, GameCanvas.texts[ 24 ] );
					nameForm.addItem( 3, nameBuffer );
					nameForm.topOffset = 0;
					nameForm.lineSpacing = 23;
					nameForm.layout();
				}
				form = nameForm;
				mode = 2;
			}
		}
		else if( mode == 2 )
		{
			// Only event -6 applies the entered name; other events go only to the form.
			if( event == -6 )
			{
				String resultName = nameBuffer.toString().trim();
				boolean isNameUnique = true;
				// An empty name skips the duplicate check; a name used by another player changes
				// nothing and stays in name entry.
				if( resultName.length() > 0 )
				{
					for( int i = 0; i < records.size(); i++ )
					{
						if( i == selected ) continue;
						String compared = (String)( ((Object[])records.elementAt(i))[0] );
						if( resultName.equals( compared ) )
						{
							isNameUnique = false;
							break;
						}
					}
				}
				if( isNameUnique )
				{
					nameBuffer.delete( 0, nameBuffer.length() );

					// A new name adds a player with id 0, and a changed name marks the record
					// edited. An empty name removes an existing player when more than one remain,
					// keeping its data in deletedRecords so save can delete its record.
					if( selected == records.size() && resultName.length() > 0 )
					{
						records.addElement( new Object[]{ resultName, new short[ slotCount + 1 ] } );
						selected = records.size() - 1;
					}
					else if( resultName.length() > 0 )
					{
						((Object[])records.elementAt(selected))[0] = resultName;
						((short[])((Object[])records.elementAt(selected))[1])[ slotCount ] = (short)( -Math.abs( ((short[])((Object[])records.elementAt(selected))[1])[ slotCount ] ) );
					}
					else if( records.size() > 1 && selected < records.size() )
					{
						// an empty name removes the record
						if( deletedRecords == null )
							deletedRecords = new Vector( 2, 2 );
						deletedRecords.addElement( ((Object[])records.elementAt( selected ))[1] );
						records.removeElementAt( selected );
						// Steps back so selected stays in range; removing the first player keeps
						// index 0.
						if( selected > 0 ) selected--;
					}
					else if( selected == records.size() )
						// An empty name for a new player adds none; the last player is chosen.
						selected = records.size() - 1;
					// Dropped so the next entry builds a fresh form; buildNameList goes back to
					// mode 1.
					nameForm = null;
					buildNameList();
				}
			}
		}

		return null;
	}
}
