package net.mivorio.dev260045.app556216;

/** How the user prefers remote tracks to be played: streamed, or downloaded first. */
enum PlayerType
{
   STREAM, DOWNLOAD
}
