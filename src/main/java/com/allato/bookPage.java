package com.allato;

// one screen page of the book's text: the characters from start to end; pos is where a bookmark points
public class bookPage
{
    public int start;
    public int end;
    public int pos;

    public bookPage(int start, int end)
    {
        this.start = start;
        this.end = end;
        this.pos = start;
    }
}
